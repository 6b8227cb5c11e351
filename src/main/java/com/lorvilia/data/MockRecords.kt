/*
 * Holds three fixed brew records across two device ids, with names written as literal strings
 * rather than read from resources. Because all is a val on an object, the list and its brewedAt
 * values are computed once, at first access of MockRecords, and later reads see the same
 * timestamps.
 */
package com.lorvilia.data

import com.lorvilia.model.BrewRecord
import com.lorvilia.model.BrewResultType
import com.lorvilia.model.Concentration
import com.lorvilia.model.DrinkType
import com.lorvilia.model.TasteFeedback
import com.lorvilia.model.Temperature

object MockRecords {
    /**
     * Records are newest first: 2, 6 and 26 hours before initialization (26 h = 93,600,000 ms).
     * Only record 2 sets feedback; the others take the model default.
     */
    val all: List<BrewRecord> = listOf(
        BrewRecord(
            id = 1,
            deviceId = "dev_001",
            deviceName = "办公室咖啡机",
            drinkType = DrinkType.AMERICANO,
            drinkName = "淡美式",
            coffeeAmount = 40,
            waterAmount = 140,
            concentration = Concentration.LOW,
            temperature = Temperature.HOT,
            totalSeconds = 72,
            result = BrewResultType.SUCCESS,
            brewedAt = System.currentTimeMillis() - 2 * 60 * 60 * 1000L,
        ),
        BrewRecord(
            id = 2,
            deviceId = "dev_001",
            deviceName = "办公室咖啡机",
            drinkType = DrinkType.LATTE,
            drinkName = "拿铁",
            coffeeAmount = 40,
            milkAmount = 120,
            concentration = Concentration.MEDIUM,
            temperature = Temperature.HOT,
            totalSeconds = 82,
            result = BrewResultType.SUCCESS,
            feedback = TasteFeedback.GOOD,
            brewedAt = System.currentTimeMillis() - 6 * 60 * 60 * 1000L,
        ),
        BrewRecord(
            id = 3,
            deviceId = "dev_002",
            deviceName = "家里咖啡机",
            drinkType = DrinkType.AMERICANO,
            drinkName = "美式",
            coffeeAmount = 40,
            waterAmount = 120,
            concentration = Concentration.MEDIUM,
            temperature = Temperature.HOT,
            totalSeconds = 68,
            result = BrewResultType.SUCCESS,
            brewedAt = System.currentTimeMillis() - 26 * 60 * 60 * 1000L,
        ),
    )
}
