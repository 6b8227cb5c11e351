package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamExperienceLambda1794589809 {
    @Composable
    operator fun invoke() {
        // Sample for the unpaired state: brewMethod is null and isDevicePaired is false, with no
        // process methods given.
        FlavorSteamExperience(
            flavor = BrewFlavorProfile(coffeeName = "Colombia Huila", flavorTags = listOf("caramel", "chocolate", "orange"), originCountries = listOf("colombia"), roastLevel = "medium"),
            brewMethod = null,
            isDevicePaired = false,
            modifier = Modifier.padding(16.dp)
        )
    }
}
