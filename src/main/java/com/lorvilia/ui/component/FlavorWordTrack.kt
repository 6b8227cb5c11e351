/*
 * Holds three Dp measurements as one immutable value with structural equality.
 */
package com.lorvilia.ui.component

import androidx.compose.ui.unit.Dp

internal data class FlavorWordTrack(
    val startOffset: Dp,
    val travelOffset: Dp,
    val maxWordWidth: Dp
)
