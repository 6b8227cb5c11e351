package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

/**
 * Fixed sample data: a light-medium Ethiopian profile with four flavor tags, drawn in its selected
 * state with 16dp padding.
 */
internal val lambda69453290: @Composable () -> Unit = {
    FlavorSteamExperience(
        profile = BrewFlavorProfile(
            "Ethiopia Guji Natural",
            flavorTags = listOf("jasmine", "blueberry", "peach", "honey"),
            originTags = listOf("ethiopia"),
            roastLevelHint = "light_medium",
        ),
        beanId = "brew_espresso",
        isSelected = true,
        modifier = Modifier.padding(16.dp),
    )
}
