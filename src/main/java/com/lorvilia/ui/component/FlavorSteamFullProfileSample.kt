/*
 * Provides a fixed FlavorSteamExperience sample as an object with a composable invoke operator, so
 * it can be called like a function with no arguments.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamFullProfileSample {
    /**
     * This sample uses 20dp of padding where the sibling samples in this package use 16dp. Each
     * call draws the same profile, so changes go into the literals below.
     */
    @Composable
    operator fun invoke() {
        // Sample with every profile field set: four flavor tags, one origin, one process and a
        // light_medium roast, with progress reported at stage dispense_hot_water.
        FlavorSteamExperience(
            profile = BrewFlavorProfile(
                beanName = "Ethiopia Guji Natural",
                flavorKeys = listOf("jasmine", "blueberry", "peach", "honey"),
                originKeys = listOf("ethiopia"),
                processKeys = listOf("washed"),
                roastKey = "light_medium"
            ),
            stage = "dispense_hot_water",
            hasReportedProgress = true,
            modifier = Modifier.padding(20.dp)
        )
    }
}
