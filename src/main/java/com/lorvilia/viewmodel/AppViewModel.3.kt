package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.R
import com.lorvilia.model.ChatMessage
import com.lorvilia.network.LorviLiaRepository
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val repository = LorviLiaRepository(application)
    private val _chatConversationId = MutableStateFlow<String?>(null)
    private val _isChatSending = MutableStateFlow(false)
    private var chatStateGeneration = 0L
    private var displayedChatConversationId: String? = null
    private var chatHistoryLoaded = false
    private var chatNeedsNewConversation = false

    private class ChatStateChangedException : Exception()

    suspend fun sendChatText(text: String): Result<Unit> {
        /**
         * Only one send may be in flight; a second call fails at once and does not queue.
         */
        if (_isChatSending.value) {
            return Result.failure(IllegalStateException(localizedText(R.string.chat_previous_pending)))
        }
        /**
         * Captured so a reset during any await can be detected; a stale send then returns success
         * without touching the chat.
         */
        val generation = chatStateGeneration
        val userMessage = ChatMessage.Text(nextChatMessageId("user"), System.currentTimeMillis(), text, true)
        _isChatSending.value = true
        try {
            val previousConversationId = ensureChatConversation(expectedGeneration = generation).getOrElse { error ->
                if (error is ChatStateChangedException) return Result.success(Unit)
                return Result.failure(error)
            }
            if (chatStateGeneration != generation) return Result.success(Unit)
            appendChatMessage(userMessage)
            var result = apiCall { repository.sendChatTurn(text, previousConversationId) }
            if (chatStateGeneration != generation) return Result.success(Unit)
            // The server closed the conversation: start a new one and retry the turn once.
            if (isClosedConversationError(result.exceptionOrNull())) {
                _chatConversationId.value = null
                chatNeedsNewConversation = true
                // The user message's id is passed so the replacement conversation is tied to the
                // turn already shown.
                val replacementId = ensureChatConversation(userMessage.id, generation).getOrElse { error ->
                    if (error is ChatStateChangedException) return Result.success(Unit)
                    return Result.failure(error)
                }
                result = apiCall { repository.sendChatTurn(text, replacementId) }
            }
            if (chatStateGeneration != generation) return Result.success(Unit)
            result.onSuccess { response ->
                val conversationId = response.conversationId ?: _chatConversationId.value
                _chatConversationId.value = conversationId
                displayedChatConversationId = conversationId
                val reply = newAssistantTextMessage(response.displayText())
                // When the id changed, the divider goes before the user message so the retried
                // turn sits in the new conversation.
                if (isConversationReplacement(previousConversationId, conversationId)) {
                    insertConversationDividerBefore(userMessage.id)
                }
                appendChatMessage(reply)
                syncResolvedCurrentDevice(response.resolvedDeviceId)
                chatHistoryLoaded = true
            }
            return result.map { }
        } finally {
            // After a state change the flag is left as it is.
            if (chatStateGeneration == generation) {
                _isChatSending.value = false
            }
        }
    }

}
