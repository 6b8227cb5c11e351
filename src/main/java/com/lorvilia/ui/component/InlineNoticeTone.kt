/*
 * Defines the three notice tones and the bundle of colours and icon that each one gives, which an
 * InlineNoticeCard uses when it draws.
 */
package com.lorvilia.ui.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** How an InlineNoticeCard reads: plain information, a wait or caution, or an error. */
enum class InlineNoticeTone {
    INFO,
    WARM,
    ERROR,
}

/** The colours and icon one tone gives an InlineNoticeCard. */
data class InlineNoticeColors(
    val container: Color,
    val iconContainer: Color,
    val iconTint: Color,
    val icon: ImageVector,
)
