/*
 * Builds sample drink data: favorites returns three preset FavoriteDrink entries, and defaultOrder
 * returns a preset DrinkOrder for a given DrinkType. Names come from the Resources passed in. Each
 * call builds new objects, so lastMadeAt offsets are measured from that call. Because defaultOrder
 * is a when expression with no else branch, every DrinkType constant needs its own branch or the
 * code stops compiling.
 */
package com.lorvilia.data

import android.content.res.Resources
import com.lorvilia.R
import com.lorvilia.model.Concentration
import com.lorvilia.model.DrinkOrder
import com.lorvilia.model.DrinkType
import com.lorvilia.model.FavoriteDrink
import com.lorvilia.model.FoamLevel
import com.lorvilia.model.Temperature

object MockDrinks {
    /**
     * lastMadeAt is relative to the call time: 2 * 60 * 60 * 1000 = 7,200,000 ms, so this drink
     * always shows as brewed two hours before the call.
     */
    private fun morningAmericano(resources: Resources) = FavoriteDrink(
        id = 1L,
        name = resources.getString(R.string.favorite_morning_americano),
        drinkType = DrinkType.AMERICANO,
        coffeeAmount = 40,
        waterAmount = 120,
        concentration = Concentration.LOW,
        temperature = Temperature.HOT,
        lastMadeAt = System.currentTimeMillis() - 2 * 60 * 60 * 1000L,
    )

    /**
     * lastMadeAt is 24 * 60 * 60 * 1000 = 86,400,000 ms before the call, so this favorite always
     * reads as made one day earlier.
     */
    private fun afternoonLatte(resources: Resources) = FavoriteDrink(
        id = 2L,
        name = resources.getString(R.string.favorite_afternoon_latte),
        drinkType = DrinkType.LATTE,
        coffeeAmount = 40,
        milkAmount = 120,
        milkFoam = FoamLevel.MEDIUM,
        concentration = Concentration.MEDIUM,
        temperature = Temperature.HOT,
        lastMadeAt = System.currentTimeMillis() - 24 * 60 * 60 * 1000L,
    )

    /**
     * No lastMadeAt is passed, so the model's default applies.
     */
    private fun espresso(resources: Resources) = FavoriteDrink(
        id = 3L,
        name = resources.getString(R.string.favorite_espresso),
        drinkType = DrinkType.ESPRESSO,
        coffeeAmount = 35,
        concentration = Concentration.HIGH,
        temperature = Temperature.HOT,
    )

    /**
     * Returns ids 1, 2 and 3 in that order. Each getString throws Resources.NotFoundException if a
     * string id is missing from the resources.
     */
    fun favorites(resources: Resources): List<FavoriteDrink> = listOf(
        morningAmericano(resources),
        afternoonLatte(resources),
        espresso(resources),
    )

    /**
     * The AMERICANO, LATTE and ESPRESSO presets use the same coffee, water or milk amounts,
     * concentration and temperature as the matching favorites; the first positional amount is 40,
     * 40 and 35 in turn. deviceId defaults to "dev_001", the device of the first two sample brew
     * records.
     */
    fun defaultOrder(drinkType: DrinkType, deviceId: String = "dev_001"): DrinkOrder = when (drinkType) {
        DrinkType.AMERICANO -> DrinkOrder(deviceId, drinkType, 40, 120, concentration = Concentration.LOW, temperature = Temperature.HOT, estimatedSeconds = 70)
        DrinkType.LATTE -> DrinkOrder(deviceId, drinkType, 40, milkAmount = 120, milkFoam = FoamLevel.MEDIUM, concentration = Concentration.MEDIUM, temperature = Temperature.HOT, estimatedSeconds = 85)
        DrinkType.ESPRESSO -> DrinkOrder(deviceId, drinkType, 35, concentration = Concentration.HIGH, temperature = Temperature.HOT, estimatedSeconds = 40)
        DrinkType.RISTRETTO -> DrinkOrder(deviceId, drinkType, 20, concentration = Concentration.HIGH, temperature = Temperature.HOT, estimatedSeconds = 35)
        DrinkType.LUNGO -> DrinkOrder(deviceId, drinkType, 50, concentration = Concentration.MEDIUM, temperature = Temperature.HOT, estimatedSeconds = 50)
        DrinkType.CAPPUCCINO -> DrinkOrder(deviceId, drinkType, 40, milkAmount = 100, milkFoam = FoamLevel.HEAVY, concentration = Concentration.MEDIUM, temperature = Temperature.HOT, estimatedSeconds = 80)
        DrinkType.FLAT_WHITE -> DrinkOrder(deviceId, drinkType, 40, milkAmount = 130, milkFoam = FoamLevel.LIGHT, concentration = Concentration.MEDIUM, temperature = Temperature.HOT, estimatedSeconds = 80)
        DrinkType.MACCHIATO -> DrinkOrder(deviceId, drinkType, 35, milkAmount = 25, milkFoam = FoamLevel.HEAVY, concentration = Concentration.HIGH, temperature = Temperature.HOT, estimatedSeconds = 60)
        // COLD_BREW and DRIP_COFFEE are the only presets with COLD or WARM temperature. They pass
        // no concentration, so the model default applies.
        DrinkType.COLD_BREW -> DrinkOrder(deviceId, drinkType, 180, temperature = Temperature.COLD, estimatedSeconds = 0)
        DrinkType.DRIP_COFFEE -> DrinkOrder(deviceId, drinkType, 250, temperature = Temperature.WARM, estimatedSeconds = 0)
        DrinkType.HOT_WATER -> DrinkOrder(deviceId, drinkType, 0, waterAmount = 200, temperature = Temperature.HOT, estimatedSeconds = 30)
        // CLEAN passes neither temperature nor concentration, so both take the model defaults, and
        // its estimatedSeconds of 120 is the largest of all presets.
        DrinkType.CLEAN -> DrinkOrder(deviceId, drinkType, 0, estimatedSeconds = 120)
    }
}
