/*
 * Bundles a brew command's message id, brew id, feedback-prompt flag and list of plan steps.
 */
package com.lorvilia.network

data class BrewCommandRef(
    val msgId: String,
    val brewId: String,
    val shouldPromptFeedback: Boolean,
    val steps: List<BrewPlanStepDto>,
)
