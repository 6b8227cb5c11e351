/*
 * Lists every drink type the app can request, and ties each one to a string resource for its
 * label.
 */
package com.lorvilia.model

import com.lorvilia.R

enum class DrinkType(val labelRes: Int) {
    AMERICANO(R.string.drink_americano),
    LATTE(R.string.drink_latte),
    ESPRESSO(R.string.drink_espresso),
    RISTRETTO(R.string.drink_ristretto),
    LUNGO(R.string.drink_lungo),
    CAPPUCCINO(R.string.drink_cappuccino),
    FLAT_WHITE(R.string.drink_flat_white),
    MACCHIATO(R.string.drink_macchiato),
    COLD_BREW(R.string.drink_cold_brew),
    DRIP_COFFEE(R.string.drink_drip_coffee),
    HOT_WATER(R.string.drink_hot_water),
    /**
     * CLEAN sits among the drinks, and toDrinkTypeOrNull maps both "clean" and "cleaning" to it.
     */
    CLEAN(R.string.drink_clean)
}
