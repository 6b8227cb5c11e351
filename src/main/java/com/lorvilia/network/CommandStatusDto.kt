/*
 * Describes the status of one sent command, with its plan, progress, error code and timing fields,
 * and SerializedName renames the snake_case keys.
 */
package com.lorvilia.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * result stays a raw JsonElement, so callers must parse its shape, and sentAt and ackedAt remain
 * unparsed strings.
 */
data class CommandStatusDto(
    @SerializedName("msg_id") val msgId: String?,
    @SerializedName("brew_id") val brewId: String?,
    @SerializedName("command_type") val commandType: String?,
    val status: String?,
    val plan: BrewPlanDto?,
    val progress: BrewProgressDto?,
    @SerializedName("error_code") val errorCode: String?,
    val result: JsonElement?,
    @SerializedName("sent_at") val sentAt: String?,
    @SerializedName("acked_at") val ackedAt: String?,
    @SerializedName("waited_ms") val waitedMs: Long?,
)
