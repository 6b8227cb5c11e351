/*
 * Holds the limits a brew method accepts: volume, optional temperature range and maximum duration.
 */
package com.lorvilia.model

data class BrewMethodCapabilities(
    val volumeMlRange: IntRange,
    val temperatureRange: IntRange? = null,
    val maxBrewDurationSeconds: Int,
)
