/*
 * Wraps a list of brew records together with an ok flag and optional error and message text.
 */
package com.lorvilia.network

data class RecentBrewsResponse(
    val ok: Boolean,
    val brews: List<RecentBrewDto>?,
    val error: String?,
    val message: String?,
)
