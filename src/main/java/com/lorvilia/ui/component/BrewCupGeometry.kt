/*
 * Bundles a Compose Rect for each cup part, the handle's stroke width, a saucer y-coordinate and a
 * separate visualBounds rectangle.
 */
package com.lorvilia.ui.component

import androidx.compose.ui.geometry.Rect

internal data class BrewCupGeometry(
    val body: Rect,
    val saucerY: Float,
    val rim: Rect,
    val saucer: Rect,
    val saucerShadow: Rect,
    val handle: Rect,
    val handleStrokeWidth: Float,
    val visualBounds: Rect
)
