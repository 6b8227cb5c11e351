/*
 * Pairs a failure category with the localized title and message shown for it.
 */
package com.lorvilia.ui.screen.brew

import com.lorvilia.localization.UiText

data class BrewSubmissionError(
    val kind: BrewSubmissionErrorKind,
    val title: UiText,
    val message: UiText
)
