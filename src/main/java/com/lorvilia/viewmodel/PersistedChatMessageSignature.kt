/*
 * Identifies a chat message by its sender side and text alone.
 */
package com.lorvilia.viewmodel

data class PersistedChatMessageSignature(
    val isUser: Boolean,
    val text: String,
)
