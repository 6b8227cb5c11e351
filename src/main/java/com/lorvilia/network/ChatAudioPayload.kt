/*
 * Audio sent with chat: a data string, a format name and an optional duration in seconds.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class ChatAudioPayload(
    val data: String,
    val format: String,
    @SerializedName("duration_sec") val durationSec: Double?
)
