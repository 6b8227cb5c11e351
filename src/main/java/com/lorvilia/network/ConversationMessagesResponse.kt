/*
 * Holds a reply with one conversation's messages; Gson maps conversation_id, and messages may be
 * null.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class ConversationMessagesResponse(
    val ok: Boolean,
    @SerializedName("conversation_id")
    val conversationId: String?,
    val messages: List<ConversationMessageDto>?,
    val error: String?,
    val message: String?,
)
