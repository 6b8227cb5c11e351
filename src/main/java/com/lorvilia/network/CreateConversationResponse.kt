/*
 * Reply to a create-conversation request, carrying the created conversation when one is returned.
 */
package com.lorvilia.network

data class CreateConversationResponse(
    val ok: Boolean,
    val conversation: ConversationDto?,
    val error: String?,
    val message: String?,
)
