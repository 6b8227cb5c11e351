/*
 * Records one brew attempt: the device, the drink, its amounts and settings, the result and
 * optional taste feedback.
 */
package com.lorvilia.model

/**
 * Water and milk amounts may be null, and brewedAt defaults to construction time in epoch
 * milliseconds.
 */
data class BrewRecord(
    val id: Long = 0,
    val deviceId: String,
    val deviceName: String,
    val drinkType: DrinkType,
    val drinkName: String,
    val coffeeAmount: Int,
    val waterAmount: Int? = null,
    val milkAmount: Int? = null,
    val concentration: Concentration = Concentration.MEDIUM,
    val temperature: Temperature = Temperature.HOT,
    val totalSeconds: Int,
    val result: BrewResultType = BrewResultType.SUCCESS,
    val feedback: TasteFeedback? = null,
    val brewedAt: Long = System.currentTimeMillis()
)
