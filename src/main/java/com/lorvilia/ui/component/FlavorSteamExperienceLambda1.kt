package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamExperienceLambda1 {
    @Composable
    operator fun invoke() {
        // Sample with every profile field set: four flavor tags, one origin, one process and a
        // light_medium roast, on a paired device with brewMethod dispense_hot_water.
        FlavorSteamExperience(
            flavor = BrewFlavorProfile(
                coffeeName = "Ethiopia Guji Natural",
                flavorTags = listOf("jasmine", "blueberry", "peach", "honey"),
                originCountries = listOf("ethiopia"),
                processMethods = listOf("washed"),
                roastLevel = "light_medium"
            ),
            brewMethod = "dispense_hot_water",
            isDevicePaired = true,
            modifier = Modifier.padding(20.dp)
        )
    }
}
