/*
 * Gson fills this from a command reply, and every field is nullable, so keys missing from the JSON
 * stay null.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

/**
 * stepCount is a separate field from steps, and nothing here checks it against the list size.
 */
data class CommandData(
    @SerializedName("msg_id") val msgId: String?,
    @SerializedName("brew_id") val brewId: String?,
    val accepted: Boolean?,
    @SerializedName("recipe_name") val recipeName: String?,
    @SerializedName("step_count") val stepCount: Int?,
    val steps: List<BrewPlanStepDto>?,
    @SerializedName("should_prompt_feedback") val shouldPromptFeedback: Boolean?,
)
