/*
 * Applies one streamed audio-chat event to the chat on screen. A transcription replaces the user
 * message text, and a turn start records the server's conversation id. Assistant messages append
 * reply text, turn completion supplies final text when no terminal reply arrived, and errors turn
 * the user message into a failure notice. State shared across the events of one turn lives in Ref
 * holders and an id set owned by the caller, so each event sees flags set by earlier ones. Events
 * are dropped once chatStateGeneration no longer matches the generation captured for the turn.
 */
package com.lorvilia.viewmodel

import com.lorvilia.R
import com.lorvilia.network.ChatStreamEvent
import kotlin.jvm.internal.Ref

internal suspend fun AppViewModel.handleSendAudioEvent(
    event: ChatStreamEvent,
    chatGeneration: Long,
    userMessageId: String,
    conversationId: String,
    reconciliationConversationId: Ref.ObjectRef<String>,
    reconciliationBaseline: Ref.ObjectRef<List<PersistedChatMessageSignature>>,
    assistantMessageReceived: Ref.BooleanRef,
    terminalAssistantReceived: Ref.BooleanRef,
    localVoiceMessageIds: MutableSet<String>,
) {
    // Events from a superseded chat state are ignored
    if (chatStateGeneration != chatGeneration) return
    when (event) {
        is ChatStreamEvent.Transcribed -> replaceChatTextMessage(userMessageId, event.text, true)
        is ChatStreamEvent.TurnStarted -> {
            // A divider goes before the user message when isConversationReplacement reports the
            // streamed id as replacing the id the turn was sent with.
            if (isConversationReplacement(conversationId, event.conversationId)) {
                insertConversationDividerBefore(userMessageId)
            }
            if (isConversationReplacement(reconciliationConversationId.element, event.conversationId)) {
                reconciliationBaseline.element = emptyList()
            }
            reconciliationConversationId.element = event.conversationId
            _chatConversationId.value = event.conversationId
            displayedChatConversationId = event.conversationId
        }
        is ChatStreamEvent.AssistantMessage -> {
            assistantMessageReceived.element = true
            if (event.isTerminal) terminalAssistantReceived.element = true
            // Ids returned by appendAssistantText are gathered into the shared set.
            localVoiceMessageIds += appendAssistantText(event.text)
        }
        is ChatStreamEvent.TurnDone -> {
            // A null conversation id keeps the current value.
            _chatConversationId.value = event.conversationId ?: _chatConversationId.value
            syncResolvedCurrentDevice(event.resolvedDeviceId)
            // This is a fallback. If a terminal AssistantMessage already arrived, finalText is
            // skipped so the reply is not added twice. Blank final text is never appended.
            if (!terminalAssistantReceived.element && event.finalText.isNotBlank()) {
                assistantMessageReceived.element = true
                terminalAssistantReceived.element = true
                localVoiceMessageIds += appendAssistantText(event.finalText)
            }
        }
        is ChatStreamEvent.Error -> replaceChatTextMessage(
            userMessageId,
            localizedText(
                R.string.chat_voice_failed,
                event.message.ifBlank { localizedText(R.string.chat_voice_send_error) },
            ),
            true,
        )
    }
}
