/*
 * Streams one recorded audio turn through the repository, passing the current speech recognition
 * language. Each streamed event goes to handleSendAudioEvent along with the same generation,
 * message id and shared Ref holders. The handler changes those holders and the id set as events
 * arrive, so the caller can read what happened during the turn. The result is the repository's
 * ChatTurnResponse.
 */
package com.lorvilia.viewmodel

import com.lorvilia.network.ChatAudioPayload
import com.lorvilia.network.ChatTurnResponse
import kotlin.jvm.internal.Ref

internal suspend fun AppViewModel.sendAudioTurn(
    audio: ChatAudioPayload,
    conversationId: String,
    chatGeneration: Long,
    userMessageId: String,
    reconciliationConversationId: Ref.ObjectRef<String>,
    reconciliationBaseline: Ref.ObjectRef<List<PersistedChatMessageSignature>>,
    assistantMessageReceived: Ref.BooleanRef,
    terminalAssistantReceived: Ref.BooleanRef,
    localVoiceMessageIds: MutableSet<String>,
): ChatTurnResponse =
    repository.sendAudioChatTurnStream(
        audio,
        conversationId,
        _speechRecognitionLanguage.value,
        { event ->
            handleSendAudioEvent(
                event,
                chatGeneration,
                userMessageId,
                conversationId,
                reconciliationConversationId,
                reconciliationBaseline,
                assistantMessageReceived,
                terminalAssistantReceived,
                localVoiceMessageIds,
            )
        },
    )
