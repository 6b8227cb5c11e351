/*
 * Describes one brew record for Gson to decode, mapping each snake_case JSON key onto a camelCase
 * property through SerializedName; id, status, feedback and bean already match their keys and need
 * no annotation.
 */
package com.lorvilia.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay as unparsed strings and brewParams stays a raw JsonObject, so neither is checked
 * or converted when a record is decoded.
 */
data class RecentBrewDto(
    val id: String,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("command_id") val commandId: String?,
    @SerializedName("device_bean_id") val deviceBeanId: String?,
    @SerializedName("recipe_key") val recipeKey: String?,
    @SerializedName("recipe_name") val recipeName: String?,
    @SerializedName("total_volume_ml") val totalVolumeMl: Double?,
    @SerializedName("total_seconds") val totalSeconds: Double?,
    val status: String?,
    @SerializedName("brew_params") val brewParams: JsonObject?,
    val feedback: BrewFeedbackPayload?,
    @SerializedName("feedback_comment") val feedbackComment: String?,
    @SerializedName("tuning_status") val tuningStatus: String?,
    @SerializedName("started_at") val startedAt: String?,
    @SerializedName("completed_at") val completedAt: String?,
    val bean: BrewBeanPreviewDto?,
)
