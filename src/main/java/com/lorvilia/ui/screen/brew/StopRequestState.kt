/*
 * Tracks a stop request from idle through requesting to its possible outcomes; only Failed carries
 * a localized message explaining the failure.
 */
package com.lorvilia.ui.screen.brew

import com.lorvilia.localization.UiText

sealed interface StopRequestState {
    data object Idle : StopRequestState
    data object Requesting : StopRequestState
    data object Accepted : StopRequestState
    data object AwaitingDevice : StopRequestState
    data object ConfirmationUnavailable : StopRequestState
    data object Stopped : StopRequestState
    data class Failed(val message: UiText) : StopRequestState
}
