/*
 * Holds one bean catalog entry as Gson decodes it, with SerializedName mapping the snake_case JSON
 * keys onto these properties.
 */
package com.lorvilia.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Only id and name are declared non-null; the baseline profile and recommended params stay as
 * untyped JsonObject trees rather than fixed classes.
 */
data class BeanCatalogDto(
    val id: String,
    val brand: String?,
    val name: String,
    @SerializedName("catalog_type") val catalogType: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val origins: List<String>?,
    val processes: List<String>?,
    @SerializedName("roast_level") val roastLevel: String?,
    @SerializedName("flavor_notes") val flavorNotes: List<String>?,
    @SerializedName("baseline_profile") val baselineProfile: JsonObject?,
    @SerializedName("recommended_params") val recommendedParams: JsonObject?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,
)
