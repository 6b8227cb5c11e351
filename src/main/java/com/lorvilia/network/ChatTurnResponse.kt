/*
 * Gson-mapped result of a chat turn, accepting several key names for the reply.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class ChatTurnResponse(
    val ok: Boolean,
    @SerializedName(value = "reply", alternate = ["assistant_reply", "assistant_text", "text", "final_text"])
    val reply: String?,
    @SerializedName("conversation_id") val conversationId: String?,
    @SerializedName("transcribed_text") val transcribedText: String?,
    @SerializedName("resolved_device_id") val resolvedDeviceId: String? = null,
    val error: String?,
    val message: String?,
) {
    /**
     * Never null: reply, else message, else a fixed fallback text.
     */
    fun displayText(): String = reply ?: message ?: "已收到"
}
