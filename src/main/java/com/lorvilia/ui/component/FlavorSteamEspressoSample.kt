package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

/**
 * Fixed sample data: a light-medium Ethiopian profile with four flavor tags, drawn at the
 * espresso stage with progress reported and 16dp padding.
 */
internal val flavorSteamEspressoSample: @Composable () -> Unit = {
    FlavorSteamExperience(
        profile = BrewFlavorProfile(
            "Ethiopia Guji Natural",
            flavorKeys = listOf("jasmine", "blueberry", "peach", "honey"),
            originKeys = listOf("ethiopia"),
            roastKey = "light_medium",
        ),
        stage = "brew_espresso",
        hasReportedProgress = true,
        modifier = Modifier.padding(16.dp),
    )
}
