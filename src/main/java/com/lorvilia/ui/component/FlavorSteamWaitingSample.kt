/*
 * An object with a composable invoke operator that draws FlavorSteamExperience before any brew
 * stage is known, to preview the waiting state.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamWaitingSample {
    /**
     * This is the only sample here that passes a null stage, so FlavorSteamExperience has to
     * accept having no stage.
     */
    @Composable
    operator fun invoke() {
        // Sample for the waiting state: stage is null and hasReportedProgress is false, with no
        // process methods given.
        FlavorSteamExperience(
            profile = BrewFlavorProfile(beanName = "Colombia Huila", flavorKeys = listOf("caramel", "chocolate", "orange"), originKeys = listOf("colombia"), roastKey = "medium"),
            stage = null,
            hasReportedProgress = false,
            modifier = Modifier.padding(16.dp)
        )
    }
}
