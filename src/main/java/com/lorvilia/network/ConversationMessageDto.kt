/*
 * Holds one conversation message, with Gson mapping the snake_case keys has_tool_calls and
 * created_at onto its fields.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class ConversationMessageDto(
    val id: String,
    val role: String,
    val text: String?,
    @SerializedName("has_tool_calls")
    val hasToolCalls: Boolean?,
    @SerializedName("created_at")
    val createdAt: String?,
)
