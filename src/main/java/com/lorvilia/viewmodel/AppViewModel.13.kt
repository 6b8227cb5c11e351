package com.lorvilia.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.R
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Device
import com.lorvilia.network.LorviLiaRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var chatHistoryLoaded = false
    var chatStateGeneration = 0L
    private var lastChatHistoryRefreshAtMs = 0L

    val repository = LorviLiaRepository()

    private val _currentDevice = MutableStateFlow(MockData.currentDeviceFallback)

    private val _devices = MutableStateFlow(MockData.devices)

    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private var chatNeedsNewConversation = false

    private val deviceStateUpdateMutex = Mutex()
    private val expiredRuntimeStateDeviceIds = mutableSetOf<String>()

    private suspend fun expireRuntimeReadinessIfNeeded(deviceId: String) {
        val readNowMs = SystemClock.elapsedRealtime()
        var expiredRuntimeState = false
        fun Device.expiredIfNeeded(): Device {
            // Other devices are returned unchanged. The flag is set only when expiring actually
            // changed this device.
            if (id != deviceId) return this
            val expired = expireReadinessIfNeeded(this, readNowMs)
            if (expired != this) {
                expiredRuntimeState = true
            }
            return expired
        }
        // The list and the current device change under one lock so they never disagree. Both use
        // the same read time.
        deviceStateUpdateMutex.withLock {
            _devices.update { devices -> devices.map { it.expiredIfNeeded() } }
            if (_currentDevice.value.id == deviceId) {
                _currentDevice.update { current -> current.expiredIfNeeded() }
            }
            if (expiredRuntimeState) {
                expiredRuntimeStateDeviceIds += deviceId
                updateDeviceSyncError()
            }
        }
    }

    fun appendAssistantText(text: String): String {
        val message = newAssistantTextMessage(text)
        appendChatMessage(message)
        return message.id
    }

    private fun newAssistantTextMessage(text: String): ChatMessage.Text {
        return ChatMessage.Text(
            id = nextChatMessageId("assistant"),
            timestamp = System.currentTimeMillis(),
            text = text,
            isUser = false
        )
    }

    private fun appendChatMessage(message: ChatMessage.Text) {
        _chatMessages.update { it + message }
    }

    fun replaceChatTextMessage(id: String, text: String, isUser: Boolean) {
        _chatMessages.update { messages ->
            messages.map { message ->
                if (message is ChatMessage.Text && message.id == id) {
                    message.copy(text = text, isUser = isUser)
                } else {
                    message
                }
            }
        }
    }

    private suspend fun reconcileUncertainVoiceTurn(
        userMessageId: String,
        baselineConversationId: String?,
        baselineMessages: List<PersistedChatMessageSignature>,
        sessionGeneration: Long,
        chatGeneration: Long,
        localMessageIds: Set<String>
    ): Boolean {
        val recognizingText = localizedText(R.string.chat_recognizing_voice)
        // The transcript must be read before the next call overwrites this message with the
        // confirming text. It stays null when the message is missing, blank or still shows the
        // recognizing placeholder.
        val expectedTranscript = _chatMessages.value
            .filterIsInstance<ChatMessage.Text>()
            .firstOrNull { it.id == userMessageId }
            ?.text
            ?.takeUnless { it.isBlank() || it == recognizingText }
        replaceChatTextMessage(
            id = userMessageId,
            text = localizedText(R.string.chat_voice_confirming_result),
            isUser = true
        )

        // The whole confirmation is capped at 12 seconds. A timeout ends the block early and gives
        // false.
        return withTimeoutOrNull(12_000L) {
            // Poll the saved history at fixed offsets until the voice turn shows up there.
            val confirmationStartedAt = SystemClock.elapsedRealtime()
            for (delayMs in VOICE_RECONCILIATION_OFFSETS_MS) {
                // Offsets count from when confirmation started, not from the previous poll, so a
                // slow load does not push later polls back. If an offset has already passed, the
                // poll runs at once.
                val waitMs = (delayMs - (SystemClock.elapsedRealtime() - confirmationStartedAt))
                    .coerceAtLeast(0L)
                if (waitMs > 0L) {
                    delay(waitMs)
                }
                if (chatStateGeneration != chatGeneration ||
                    !repository.isSessionGenerationCurrent(sessionGeneration)
                ) {
                    return@withTimeoutOrNull false
                }

                val history = try {
                    repository.loadLatestChatHistory()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    continue
                } ?: continue
                // Checked again because the load suspends, and the chat or session may have been
                // reset while it ran.
                if (chatStateGeneration != chatGeneration ||
                    !repository.isSessionGenerationCurrent(sessionGeneration)
                ) {
                    return@withTimeoutOrNull false
                }
                val persistedTurn = history.persistedChatMessagesAfterBaseline(
                    baselineConversationId = baselineConversationId,
                    baselineMessages = baselineMessages
                )
                if (!persistedTurn.containsPersistedVoiceTurn(expectedTranscript)) continue

                // Local placeholder messages are dropped before the saved history is rendered, so
                // the turn does not show twice.
                _chatMessages.update { messages ->
                    messages.filterNot { it.id in localMessageIds }
                }
                renderRestoredChatHistory(history)
                chatNeedsNewConversation = !history.isContinueable()
                chatHistoryLoaded = true
                lastChatHistoryRefreshAtMs = System.currentTimeMillis()
                syncResolvedCurrentDevice(null)
                return@withTimeoutOrNull true
            }
            false
        } ?: false
    }
}
