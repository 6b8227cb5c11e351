package com.lorvilia.ui.screen.home

import androidx.compose.ui.graphics.Color
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant

/**
 * Header message, badge text and colors of the machine card.
 *
 * @property messageColor defaults to [onSurfaceVariant].
 */
internal data class MachineCardVisualState(
    val message: String,
    val badge: String,
    val accentColor: Color,
    val containerColor: Color,
    val messageColor: Color = onSurfaceVariant,
)
