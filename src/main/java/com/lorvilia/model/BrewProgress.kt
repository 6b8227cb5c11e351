/*
 * Snapshot of a drink order being brewed, whose position in its step list is tracked by index.
 */
package com.lorvilia.model

/**
 * Defaults describe a fresh, estimated plan at step zero, timed from construction and lasting 75
 * seconds.
 */
data class BrewProgress(
    val order: DrinkOrder,
    val steps: List<BrewStep>,
    val flavorProfile: BrewFlavorProfile? = null,
    val currentStepIndex: Int = 0,
    val hasReportedProgress: Boolean = false,
    val progressEventId: String? = null,
    val isEstimatedPlan: Boolean = true,
    val startTime: Long = System.currentTimeMillis(),
    val totalSeconds: Int = 75,
    val isPaused: Boolean = false,
    val isCompleted: Boolean = false,
)
