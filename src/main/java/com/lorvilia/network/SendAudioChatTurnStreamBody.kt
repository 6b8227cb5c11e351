/*
 * Sends recorded audio as a streaming chat turn, passing each parsed server-sent event to onEvent
 * and returning a ChatTurnResponse.
 */
package com.lorvilia.network

import com.lorvilia.voice.SpeechRecognitionLanguage

internal suspend fun LorviLiaRepository.sendAudioChatTurnStreamBody(
    audio: ChatAudioPayload,
    conversationId: String?,
    speechRecognitionLanguage: SpeechRecognitionLanguage,
    onEvent: suspend (ChatStreamEvent) -> Unit,
): ChatTurnResponse {
    return authenticatedCall {
        val request = audio.buildAudioChatTurnRequest(conversationId, speechRecognitionLanguage)
        api.chatTurnStream(request)
            .requireSuccessfulBody()
            .use { body ->
                parseChatSseWithTerminalGrace(body = body, onEvent = onEvent)
            }
    }
}
