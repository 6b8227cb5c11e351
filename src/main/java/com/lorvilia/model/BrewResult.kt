/*
 * Describes one brew's outcome; success and the feedback prompt default to true, feedback to null.
 */
package com.lorvilia.model

data class BrewResult(
    val order: DrinkOrder,
    val deviceName: String,
    val brewId: String,
    val success: Boolean = true,
    val totalSeconds: Int,
    val shouldPromptFeedback: Boolean = true,
    val feedback: TasteFeedback? = null,
)
