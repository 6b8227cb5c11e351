package com.lorvilia.network

/**
 * Events produced while a chat turn is streamed.
 *
 * All events are separate data classes so callers can treat them as disjoint cases
 * (no common fields).
 */
sealed interface ChatStreamEvent {
    /**
     * Opens a turn with its conversation id. TurnDone may report the id again, and there it can be
     * null.
     */
    data class TurnStarted(val conversationId: String) : ChatStreamEvent

    data class Transcribed(val text: String) : ChatStreamEvent

    /**
     * A piece of the assistant's reply.
     * `isTerminal=false` means more reply text will follow in later events.
     */
    data class AssistantMessage(val text: String, val isTerminal: Boolean) : ChatStreamEvent

    /** The whole turn has finished. */
    data class TurnDone(
        val finalText: String,
        val conversationId: String?,
        val resolvedDeviceId: String?,
    ) : ChatStreamEvent

    /**
     * A failure is its own case with only a message. No other event carries an error field.
     */
    data class Error(val message: String) : ChatStreamEvent
}
