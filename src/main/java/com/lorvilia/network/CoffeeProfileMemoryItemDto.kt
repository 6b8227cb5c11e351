/*
 * One memory item; Gson fills createdAt from the created_at key, as an unparsed string.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class CoffeeProfileMemoryItemDto(
    val id: String,
    val content: String,
    @SerializedName("created_at")
    val createdAt: String,
)
