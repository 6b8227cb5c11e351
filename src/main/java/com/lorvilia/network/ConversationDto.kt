package com.lorvilia.network

import com.google.gson.annotations.SerializedName

/**
 * Snake_case keys map through SerializedName. Timestamps stay raw strings and are not parsed here.
 * Only id is required by type.
 */
data class ConversationDto(
    val id: String,
    val channel: String?,
    val title: String?,
    @SerializedName("last_activity_at")
    val lastActivityAt: String?,
    @SerializedName("expires_at")
    val expiresAt: String?,
    @SerializedName("archived_at")
    val archivedAt: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("updated_at")
    val updatedAt: String?,
    // Gson skips the constructor, so a reply without the key leaves null, read as continuable.
    @SerializedName("is_continueable")
    val isContinueable: Boolean? = true,
)
