/*
 * One chat conversation: its id, its messages and whether it can be continued.
 */
package com.lorvilia.network

import com.lorvilia.model.ChatMessage

data class ChatHistory(
    val conversationId: String,
    val messages: List<ChatMessage>,
    val isContinueable: Boolean
)
