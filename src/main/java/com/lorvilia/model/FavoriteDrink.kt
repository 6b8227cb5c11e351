/*
 * Stores a saved, named drink recipe with the same brewing fields as DrinkOrder, plus timestamps.
 */
package com.lorvilia.model

/**
 * If not set, createdAt takes the current epoch milliseconds at construction.
 */
data class FavoriteDrink(
    val id: Long = 0,
    val name: String,
    val drinkType: DrinkType,
    val coffeeAmount: Int,
    val waterAmount: Int? = null,
    val milkAmount: Int? = null,
    val milkFoam: FoamLevel? = null,
    val concentration: Concentration = Concentration.MEDIUM,
    val temperature: Temperature = Temperature.HOT,
    val createdAt: Long = System.currentTimeMillis(),
    val lastMadeAt: Long? = null
)
