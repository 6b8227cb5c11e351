/*
 * Gives the taste section of a coffee profile: a status string plus an optional summary.
 */
package com.lorvilia.network

data class CoffeeProfileTasteDto(
    val status: String,
    val summary: String?,
)
