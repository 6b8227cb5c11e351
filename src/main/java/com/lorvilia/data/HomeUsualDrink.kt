/*
 * Pairs a drink's id, name and summary text with its DrinkType.
 */
package com.lorvilia.data

import com.lorvilia.model.DrinkType

data class HomeUsualDrink(
    val id: String,
    val name: String,
    val summary: String,
    val drinkType: DrinkType,
)
