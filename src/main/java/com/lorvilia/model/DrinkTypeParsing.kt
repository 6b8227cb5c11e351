/*
 * Turns free text into a DrinkType. Case and outer spaces are ignored, and two-word names take a
 * hyphen or an underscore.
 */
package com.lorvilia.model

fun String?.toDrinkTypeOrNull(): DrinkType? {
    // Null or unknown input gives null rather than an error. For example, " Flat-White " becomes
    // flat-white, giving FLAT_WHITE.
    return when (this?.trim()?.lowercase()) {
        "espresso" -> DrinkType.ESPRESSO
        "drip_coffee", "drip-coffee" -> DrinkType.DRIP_COFFEE
        "flat-white", "flat_white" -> DrinkType.FLAT_WHITE
        "hot-water", "hot_water" -> DrinkType.HOT_WATER
        "macchiato" -> DrinkType.MACCHIATO
        "cappuccino" -> DrinkType.CAPPUCCINO
        "cold-brew", "cold_brew" -> DrinkType.COLD_BREW
        "latte" -> DrinkType.LATTE
        "americano" -> DrinkType.AMERICANO
        "lungo" -> DrinkType.LUNGO
        "ristretto" -> DrinkType.RISTRETTO
        "clean", "cleaning" -> DrinkType.CLEAN
        else -> null
    }
}
