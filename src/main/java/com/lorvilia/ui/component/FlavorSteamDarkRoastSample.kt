/*
 * Wraps one fixed FlavorSteamExperience call in an object whose invoke operator lets callers use
 * it like a composable function, to preview the dark-roast case.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamDarkRoastSample {
    /**
     * invoke takes no parameters, so every call draws the same profile and stage. Changing the
     * sample means editing the literal values below.
     */
    @Composable
    operator fun invoke() {
        // Sample with five flavor tags, a dark roast and stage brew_espresso with progress
        // reported; this is the longest tag list among these samples.
        FlavorSteamExperience(
            profile = BrewFlavorProfile(
                beanName = "Kimbo Barista Espresso NAPOLI",
                flavorKeys = listOf("dark_chocolate", "pomegranate", "apricot_kernel", "acidic_aroma", "caramel"),
                originKeys = listOf("brazil"),
                processKeys = listOf("washed"),
                roastKey = "dark"
            ),
            stage = "brew_espresso",
            hasReportedProgress = true,
            modifier = Modifier.padding(16.dp)
        )
    }
}
