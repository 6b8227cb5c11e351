/*
 * Gson maps a coffee profile reply onto this type, and SerializedName links snake_case keys such
 * as brew_stats to camelCase properties.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

/**
 * Each section is nullable, so a reply may carry only ok plus error and message.
 */
data class CoffeeProfileResponse(
    val ok: Boolean,
    @SerializedName("brew_stats") val brewStats: CoffeeProfileBrewStatsDto?,
    @SerializedName("taste_profile") val tasteProfile: CoffeeProfileTasteDto?,
    @SerializedName("recent_memories") val recentMemories: CoffeeProfileMemoriesDto?,
    val persona: CoffeeProfilePersonaDto?,
    val error: String?,
    val message: String?,
)
