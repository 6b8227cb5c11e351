/*
 * Gson model for a brew count read from the JSON key completed_count.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class CoffeeProfileBrewStatsDto(
    @SerializedName("completed_count")
    val completedCount: Int,
)
