/*
 * Maps a bean preview from JSON, keeping the bean snapshot as an untyped JsonObject; every field
 * may be null.
 */
package com.lorvilia.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class BrewBeanPreviewDto(
    val id: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("bean_snapshot") val beanSnapshot: JsonObject?,
)
