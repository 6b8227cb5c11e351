/*
 * Tracks sending taste feedback from idle through submitting to an outcome; only the Submitted
 * outcome keeps the recorded TasteFeedback with its message.
 */
package com.lorvilia.ui.screen.brew

import com.lorvilia.localization.UiText
import com.lorvilia.model.TasteFeedback

sealed interface BrewFeedbackSubmissionState {
    data object Idle : BrewFeedbackSubmissionState
    data object Submitting : BrewFeedbackSubmissionState
    data class Submitted(
        val feedback: TasteFeedback,
        val message: UiText
    ) : BrewFeedbackSubmissionState

    data class Failed(val message: UiText) : BrewFeedbackSubmissionState
    data object AlreadyRecorded : BrewFeedbackSubmissionState
}
