/*
 * Models brew states as a sealed set, so a when over BrewState can be exhaustive.
 */
package com.lorvilia.model

import com.lorvilia.localization.UiText
import com.lorvilia.network.BeanBaselineRecipeDto

sealed interface BrewState {
    data object Idle : BrewState

    /**
     * Device name defaults to empty; baseline recipe and flavor profile default to null.
     */
    data class Confirm(
        val order: DrinkOrder,
        val deviceName: String = "",
        val baselineRecipe: BeanBaselineRecipeDto? = null,
        val flavorProfile: BrewFlavorProfile? = null,
    ) : BrewState

    data class Submitting(val order: DrinkOrder) : BrewState

    data class InProgress(val progress: BrewProgress) : BrewState

    data class Complete(val result: BrewResult) : BrewState

    data class Stopped(val reason: UiText) : BrewState
}
