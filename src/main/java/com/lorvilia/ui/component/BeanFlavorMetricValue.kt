/*
 * Holds one float value paired with its text label.
 */
package com.lorvilia.ui.component

internal data class BeanFlavorMetricValue(
    val label: String,
    val value: Float
)
