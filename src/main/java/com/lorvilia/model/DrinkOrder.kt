/*
 * Describes one drink request for a device: the drink type, the coffee amount, optional water,
 * milk and foam, and brewing settings with defaults.
 */
package com.lorvilia.model

data class DrinkOrder(
    val deviceId: String,
    val drinkType: DrinkType,
    val coffeeAmount: Int,
    val waterAmount: Int? = null,
    val milkAmount: Int? = null,
    val milkFoam: FoamLevel? = null,
    val concentration: Concentration = Concentration.MEDIUM,
    val temperature: Temperature = Temperature.HOT,
    val estimatedSeconds: Int = 75
)
