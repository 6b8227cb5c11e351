package com.lorvilia.data

import com.lorvilia.model.BrewRecord
import com.lorvilia.model.BrewResultType
import com.lorvilia.model.Concentration
import com.lorvilia.model.DrinkType
import com.lorvilia.model.TasteFeedback
import com.lorvilia.model.Temperature

object MockRecords {
    /**
     * Built once, on first access to the object. The timestamps are fixed from then on and grow
     * older while the process runs, whereas MockDrinks reads the clock on each call. Entries run
     * newest first: 2, 6 and 26 hours back (26 * 60 * 60 * 1000 = 93,600,000 ms). Device and
     * recipe names are literal text rather than resources, so they do not change with locale.
     */
    val all: List<BrewRecord> = listOf(
        BrewRecord(
            id = 1,
            deviceId = "dev_001",
            deviceName = "办公室咖啡机",
            drinkType = DrinkType.AMERICANO,
            recipeName = "淡美式",
            waterAmountMl = 40,
            extractionSeconds = 140,
            concentration = Concentration.LOW,
            temperature = Temperature.HOT,
            temperatureAccuracyCelsius = 72,
            brewResult = BrewResultType.SUCCESS,
            timestamp = System.currentTimeMillis() - 2 * 60 * 60 * 1000L,
        ),
        BrewRecord(
            id = 2,
            deviceId = "dev_001",
            deviceName = "办公室咖啡机",
            drinkType = DrinkType.LATTE,
            recipeName = "拿铁",
            waterAmountMl = 40,
            steamedMilkMl = 120,
            concentration = Concentration.MEDIUM,
            temperature = Temperature.HOT,
            temperatureAccuracyCelsius = 82,
            brewResult = BrewResultType.SUCCESS,
            tasteFeedback = TasteFeedback.GOOD,
            timestamp = System.currentTimeMillis() - 6 * 60 * 60 * 1000L,
        ),
        BrewRecord(
            id = 3,
            deviceId = "dev_002",
            deviceName = "家里咖啡机",
            drinkType = DrinkType.AMERICANO,
            recipeName = "美式",
            waterAmountMl = 40,
            extractionSeconds = 120,
            concentration = Concentration.MEDIUM,
            temperature = Temperature.HOT,
            temperatureAccuracyCelsius = 68,
            brewResult = BrewResultType.SUCCESS,
            timestamp = System.currentTimeMillis() - 26 * 60 * 60 * 1000L,
        ),
    )
}
