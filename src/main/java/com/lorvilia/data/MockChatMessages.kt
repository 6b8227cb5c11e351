/*
 * Supplies a fixed two-message chat: a user text asking for a drink, then a confirmation card
 * carrying the resulting DrinkOrder.
 */
package com.lorvilia.data

import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Concentration
import com.lorvilia.model.DrinkOrder
import com.lorvilia.model.DrinkType
import com.lorvilia.model.Temperature

object MockChatMessages {
    /**
     * Built once when the object initializes. The timestamps sit 600 and 590 seconds before that
     * moment, ten seconds apart, and never move afterwards. The order's deviceId and deviceName
     * match MockDevices.office.
     */
    val conversation: List<ChatMessage> = run {
        listOf(
            ChatMessage.Text(
                id = "msg_1",
                timestamp = System.currentTimeMillis() - 600_000,
                text = "帮我做一杯淡一点的美式",
                isUser = true,
            ),
            ChatMessage.ConfirmCard(
                id = "msg_2",
                timestamp = System.currentTimeMillis() - 590_000,
                order = DrinkOrder(
                    deviceId = "dev_001",
                    drinkType = DrinkType.AMERICANO,
                    coffeeAmount = 40,
                    waterAmount = 140,
                    concentration = Concentration.LOW,
                    temperature = Temperature.HOT,
                    estimatedSeconds = 75,
                ),
                deviceName = "我家的咖啡机",
            ),
        )
    }
}
