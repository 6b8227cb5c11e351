/*
 * Defines the closed set of entries a chat feed can hold. Every variant carries an id and a
 * timestamp, plus a single payload: message text, a drink list, an order with a device name, brew
 * progress, a result, an error or a maintenance reminder. Because the interface is sealed, a
 * `when` over it can cover all variants.
 */
package com.lorvilia.model

/** Chat feed message representing all structured card types. */
sealed interface ChatMessage {
    val id: String
    val timestamp: Long

    /**
     * hasToolCalls is nullable and defaults to null, so it has three states: true, false or unset.
     */
    data class Text(override val id: String, override val timestamp: Long, val text: String, val isUser: Boolean, val hasToolCalls: Boolean? = null) : ChatMessage
    data class RecommendationCard(override val id: String, override val timestamp: Long, val drinks: List<DrinkRecommendation>) : ChatMessage
    data class ConfirmCard(override val id: String, override val timestamp: Long, val order: DrinkOrder, val deviceName: String) : ChatMessage
    data class ProgressCard(override val id: String, override val timestamp: Long, val progress: BrewProgress) : ChatMessage
    data class CompleteCard(override val id: String, override val timestamp: Long, val result: BrewResult) : ChatMessage
    data class ErrorCard(override val id: String, override val timestamp: Long, val error: DeviceError) : ChatMessage
    data class MaintenanceCard(override val id: String, override val timestamp: Long, val reminder: MaintenanceReminder) : ChatMessage
    /**
     * This is the only variant with no payload beyond the shared id and timestamp.
     */
    data class ConversationDivider(override val id: String, override val timestamp: Long) : ChatMessage
}
