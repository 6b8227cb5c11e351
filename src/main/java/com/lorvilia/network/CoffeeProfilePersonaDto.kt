/*
 * Holds the free-text persona description carried inside a coffee profile response.
 */
package com.lorvilia.network

data class CoffeeProfilePersonaDto(
    val description: String,
)
