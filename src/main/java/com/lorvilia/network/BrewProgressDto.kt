/*
 * Progress report for one brew step, giving its action, state, event identifiers and report time,
 * every one nullable since any may be missing.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class BrewProgressDto(
    val step: Int?,
    val action: String?,
    val state: String?,
    @SerializedName("event_id") val eventId: String?,
    @SerializedName("event_msg_id") val eventMsgId: String?,
    @SerializedName("reported_at") val reportedAt: String?
)
