/*
 * Holds a conversation list reply, where conversations may be null instead of empty.
 */
package com.lorvilia.network

data class ConversationListResponse(
    val ok: Boolean,
    val conversations: List<ConversationDto>?,
    val error: String?,
    val message: String?,
)
