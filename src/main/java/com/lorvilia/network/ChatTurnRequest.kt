/*
 * Gson-mapped body for one chat turn, with optional text or audio input and snake_case keys where
 * annotated.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class ChatTurnRequest(
    val text: String? = null,
    val audio: ChatAudioPayload? = null,
    @SerializedName("conversation_id") val conversationId: String?,
    @SerializedName("speech_language") val speechLanguage: String? = null,
    val channel: String = "app",
)
