/*
 * Pairs a display name and description with the suggested drink type.
 */
package com.lorvilia.model

data class DrinkRecommendation(
    val name: String,
    val description: String,
    val drinkType: DrinkType
)
