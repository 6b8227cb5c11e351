/*
 * An object with a composable invoke operator that draws FlavorSteamExperience at the grind_beans
 * stage for a profile with no flavor tags.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewFlavorProfile

internal object FlavorSteamNoFlavorTagsSample {
    /**
     * The origin and process lists are left out, so they take BrewFlavorProfile's defaults.
     */
    @Composable
    operator fun invoke() {
        // Sample with an empty flavor tag list, where only the coffee name and a medium roast are
        // set.
        FlavorSteamExperience(
            profile = BrewFlavorProfile(beanName = "普通中烘意式", flavorKeys = emptyList(), roastKey = "medium"),
            stage = "grind_beans",
            hasReportedProgress = true,
            modifier = Modifier.padding(16.dp)
        )
    }
}
