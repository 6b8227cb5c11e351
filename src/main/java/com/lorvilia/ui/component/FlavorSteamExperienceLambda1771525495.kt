package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamExperienceLambda1771525495 {
    @Composable
    operator fun invoke() {
        // Sample with five flavor tags, a dark roast and brewMethod brew_espresso on a paired
        // device; this is the longest tag list among these samples.
        FlavorSteamExperience(
            flavor = BrewFlavorProfile(
                coffeeName = "Kimbo Barista Espresso NAPOLI",
                flavorTags = listOf("dark_chocolate", "pomegranate", "apricot_kernel", "acidic_aroma", "caramel"),
                originCountries = listOf("brazil"),
                processMethods = listOf("washed"),
                roastLevel = "dark"
            ),
            brewMethod = "brew_espresso",
            isDevicePaired = true,
            modifier = Modifier.padding(16.dp)
        )
    }
}
