package com.lorvilia.network

import com.lorvilia.model.ChatMessage

/**
 * A failed chat turn that still carries the conversation as the backend holds it, so the screen
 * can show the server's copy instead of its own.
 */
class LorviLiaBackendException(
    override val message: String,
    val chatMessagesSnapshot: List<ChatMessage.Text>? = null,
) : Exception(message)
