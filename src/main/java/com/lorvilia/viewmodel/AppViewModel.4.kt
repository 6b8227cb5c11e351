package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.R
import com.lorvilia.model.ChatMessage
import com.lorvilia.network.ChatAudioPayload
import com.lorvilia.network.ChatTurnResponse
import com.lorvilia.network.LorviLiaBackendException
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.VoiceResultUnconfirmedException
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var chatHistoryLoaded = false

    internal var chatStateGeneration = 0L

    internal var displayedChatConversationId: String? = null

    internal val repository = LorviLiaRepository(application)

    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())

    internal val _chatConversationId = MutableStateFlow<String?>(null)

    private val _isChatSending = MutableStateFlow(false)

    private var chatNeedsNewConversation = false

    private final class ChatStateChangedException : Exception()

    suspend fun sendChatAudio(audio: ChatAudioPayload): Result<Unit> {
        /**
         * Only one chat send may run at a time; a second call fails at once instead of queueing.
         */
        if (_isChatSending.value) {
            return Result.failure(IllegalStateException(localizedText(R.string.chat_previous_pending)))
        }

        /**
         * Any reset of the chat state bumps chatStateGeneration. Each await below is followed by a
         * check against this value, and once it differs the result is dropped and success is
         * returned so stale replies never reach the new state.
         */
        val requestGeneration = chatStateGeneration
        val placeholder = ChatMessage.Text(
            id = nextChatMessageId("voice"),
            timestampMillis = System.currentTimeMillis(),
            text = localizedText(R.string.chat_recognizing_voice),
            isUser = true
        )
        val placeholderId = placeholder.id
        _isChatSending.value = true
        try {
            val conversationResult = ensureChatConversation(expectedGeneration = requestGeneration)
            conversationResult.exceptionOrNull()?.let { error ->
                return if (error is ChatStateChangedException) Result.success(Unit) else Result.failure(error)
            }
            val previousConversationId = conversationResult.getOrThrow()
            if (chatStateGeneration != requestGeneration) return Result.success(Unit)
            var trackedConversationId = previousConversationId
            // Snapshot taken before the placeholder is appended, so it describes the conversation
            // as it stood before this turn.
            var expectedMessages = displayedChatMessageSignatures(_chatMessages.value)
            val expectedStateGeneration = repository.currentSessionGeneration()
            // Ids already on screen for this turn. Backend snapshots skip them so the same message
            // is never shown twice.
            val displayedMessageIds = mutableSetOf(placeholderId)
            appendChatMessage(placeholder)

            var replyFromPending = false
            var replyFromHistory = false

            suspend fun sendAudioTurn(activeConversationId: String): Result<ChatTurnResponse> = apiCall {
                repository.sendChatAudio(
                    audio = audio,
                    conversationId = activeConversationId,
                    preApprovedDeviceActions = emptyList()
                )
                    .onSuccess {
                        // Thrown rather than returned so the stale response is discarded. The
                        // callers map this exception to a silent success.
                        if (chatStateGeneration != requestGeneration) throw ChatStateChangedException()
                        trackedConversationId = activeConversationId
                        _chatConversationId.value = activeConversationId
                        displayedChatConversationId = activeConversationId
                    }
                    .onFailure { error ->
                        if (chatStateGeneration != requestGeneration) throw ChatStateChangedException()
                        // Only these two errors carry a server-side message snapshot; any other
                        // failure leaves the displayed messages untouched.
                        val backendMessages = (error as? LorviLiaBackendException)?.chatMessagesSnapshot
                            ?: (error as? VoiceResultUnconfirmedException)?.chatMessagesSnapshot
                            ?: return@onFailure
                        // The placeholder stays so the backend copy can replace it; other ids
                        // shown earlier by this turn are filtered out.
                        val settledMessages = backendMessages.filter { message ->
                            message.id == placeholderId || message.id !in displayedMessageIds
                        }
                        val trackedIndex = trackedConversationId
                            ?.takeIf { it.isNotBlank() }
                            ?.let { conversationId ->
                                replaceConversationChatMessages(
                                    conversationId = conversationId,
                                    backendMessages = settledMessages,
                                    expectedMessages = expectedMessages
                                )
                            } ?: -1
                        if (trackedIndex in backendMessages.indices) {
                            val trackedMessage = backendMessages[trackedIndex]
                            // Once a reply has come from history, later assistant messages are not
                            // tracked as displayed.
                            if (trackedMessage.isUser || !replyFromHistory) {
                                displayedMessageIds += trackedMessage.id
                            }
                            // An assistant message in the snapshot means the reply is already
                            // shown, so the reply in the final payload must not be appended again.
                            if (!trackedMessage.isUser) {
                                replyFromPending = false
                                replyFromHistory = true
                            }
                        }
                    }
                    .getOrThrow()
            }

            var response = sendAudioTurn(previousConversationId)
            if (chatStateGeneration != requestGeneration) {
                return Result.success(Unit)
            }
            // The old conversation rejects new turns, so a fresh one is created with its divider
            // before the placeholder, and the audio is sent once more.
            if (isClosedConversationError(response.exceptionOrNull())) {
                _chatConversationId.value = null
                chatNeedsNewConversation = true
                replyFromPending = false
                replyFromHistory = false
                val replacementConversationResult = ensureChatConversation(
                    beforeMessageId = placeholderId,
                    expectedGeneration = requestGeneration
                )
                replacementConversationResult.exceptionOrNull()?.let { error ->
                    return if (error is ChatStateChangedException) {
                        Result.success(Unit)
                    } else {
                        Result.failure(error)
                    }
                }
                val replacementConversationId = replacementConversationResult.getOrThrow()
                trackedConversationId = replacementConversationId
                // The replacement conversation starts empty, so no earlier messages are expected
                // there.
                expectedMessages = emptyList()
                response = sendAudioTurn(replacementConversationId)
            }
            if (chatStateGeneration != requestGeneration) {
                return Result.success(Unit)
            }
            response.getOrNull()?.let { payload ->
                val resolvedConversationId = payload.conversationId ?: _chatConversationId.value
                if (isConversationReplacement(previousConversationId, resolvedConversationId)) {
                    // The voice turn belongs to the new conversation, so the divider goes above it.
                    insertConversationDividerBefore(placeholderId)
                }
                _chatConversationId.value = resolvedConversationId
                displayedChatConversationId = resolvedConversationId
                syncResolvedCurrentDevice(payload.resolvedDeviceId)
                var hasTranscript = false
                payload.transcribedText?.takeIf { it.isNotBlank() }?.let { text ->
                    hasTranscript = true
                    replaceChatTextMessage(placeholderId, text, isUser = true)
                }
                // The reply is appended only if no snapshot has already shown it.
                payload.reply?.takeIf { it.isNotBlank() && !replyFromHistory }?.let { reply ->
                    replyFromPending = true
                    replyFromHistory = true
                    displayedMessageIds += appendAssistantText(reply)
                } ?: run {
                    // Without a transcript the placeholder would keep its "recognizing" text, so
                    // it is replaced with a failure notice.
                    if (!hasTranscript && !replyFromPending) {
                        replaceChatTextMessage(
                            placeholderId,
                            localizedText(
                                R.string.chat_voice_failed,
                                localizedText(R.string.chat_voice_no_transcript)
                            ),
                            isUser = true
                        )
                    }
                }
                chatHistoryLoaded = true
                return Result.success(Unit)
            }
            val actualError = response.exceptionOrNull()
                ?: IllegalStateException(localizedText(R.string.chat_voice_send_error))
            // A definite failure marks the placeholder as failed. An uncertain one means the
            // server may have handled the turn, so the history is checked first.
            if (!isUncertainVoiceOutcome(actualError)) {
                replaceChatTextMessage(
                    placeholderId,
                    localizedText(
                        R.string.chat_voice_failed,
                        userFacingMessage(actualError, localizedText(R.string.chat_voice_send_error))
                    ),
                    isUser = true
                )
                return Result.failure(actualError)
            }
            // Both generations are passed so reconciliation can give up if the session or the chat
            // state changed while it was waiting.
            val reconciled = reconcileUncertainVoiceTurn(
                placeholderId = placeholderId,
                conversationId = trackedConversationId,
                expectedMessages = expectedMessages,
                expectedSessionGeneration = expectedStateGeneration,
                expectedStateGeneration = requestGeneration,
                displayedMessageIds = displayedMessageIds
            )
            if (reconciled) return Result.success(Unit)
            if (chatStateGeneration != requestGeneration) {
                return Result.success(Unit)
            }
            val message = localizedText(R.string.chat_voice_result_unconfirmed)
            replaceChatTextMessage(placeholderId, message, isUser = true)
            return Result.failure(VoiceResultUnconfirmedException(message))
        } finally {
            // After a reset the sending flag belongs to the new state, so only the request that
            // owns it clears it.
            if (chatStateGeneration == requestGeneration) {
                _isChatSending.value = false
            }
        }
    }

}
