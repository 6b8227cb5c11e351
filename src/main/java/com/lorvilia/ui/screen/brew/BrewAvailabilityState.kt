/*
 * Models whether a brew can start: still checking, blocked with a localized title, message and
 * disabled-action label, or ready.
 */
package com.lorvilia.ui.screen.brew

import com.lorvilia.localization.UiText

sealed interface BrewAvailabilityState {
    data object Checking : BrewAvailabilityState

    data class Blocked(
        val title: UiText,
        val message: UiText,
        val disabledActionLabel: UiText,
        val isTerminal: Boolean = false
    ) : BrewAvailabilityState

    data object Ready : BrewAvailabilityState
}
