/*
 * Gson-mapped response holding an ok flag, an optional brew and optional error text.
 */
package com.lorvilia.network

data class LatestBrewResponse(
    val ok: Boolean,
    val brew: RecentBrewDto?,
    val error: String?,
    val message: String?
)
