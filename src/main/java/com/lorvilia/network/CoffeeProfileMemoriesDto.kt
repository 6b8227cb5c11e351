/*
 * Holds a status string and a list of memory items that may be null.
 */
package com.lorvilia.network

data class CoffeeProfileMemoriesDto(
    val status: String,
    val items: List<CoffeeProfileMemoryItemDto>?,
)
