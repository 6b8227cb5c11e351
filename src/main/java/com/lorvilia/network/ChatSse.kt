/*
 * Builds voice chat requests and reads their server-sent-event replies. buildAudioChatTurnRequest
 * wraps the audio payload with the conversation id and the recognition language code.
 * parseChatSseWithTerminalGrace reads the stream line by line, gathers event and data lines until
 * a blank line, and then dispatches the event to the caller. Along the way it keeps the
 * conversation id, the transcript and the terminal text, so a stream that ends early can still
 * produce a response.
 */
package com.lorvilia.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvilia.voice.SpeechRecognitionLanguage
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody

/** How long the stream may stay silent after the terminal assistant message before the turn counts as done. */
private const val TERMINAL_GRACE_MS = 3_000L

fun ChatAudioPayload.buildAudioChatTurnRequest(
    conversationId: String?,
    speechRecognitionLanguage: SpeechRecognitionLanguage,
): ChatTurnRequest = ChatTurnRequest(
    audio = this,
    conversationId = conversationId,
    speechLanguage = speechRecognitionLanguage.code,
)

/**
 * Reads a voice turn's server-sent events and hands each to onEvent:
 * `turn_started {conversation_id}`, `transcribed {text}`, `assistant_message {text, is_terminal}`,
 * `turn_done` (a ChatTurnResponse, which is returned) and `error {error, message}` (thrown as
 * ApiException). Once the terminal assistant message has arrived, a stream that ends or stays
 * silent for TERMINAL_GRACE_MS still completes the turn with that text; a stream that ends
 * before it is voice_stream_incomplete.
 */
suspend fun parseChatSseWithTerminalGrace(
    body: ResponseBody,
    onEvent: suspend (ChatStreamEvent) -> Unit,
): ChatTurnResponse {
    // The read timeout set on this source after a terminal message applies to every later read of
    // the body.
    val source = body.source()
    var eventName: String? = null
    val data = StringBuilder()
    var conversationId: String? = null
    var transcript: String? = null
    var terminalText: String? = null
    while (true) {
        val line = try {
            source.readUtf8Line()
        } catch (e: InterruptedIOException) {
            // Only the grace period after the terminal message ends the stream quietly.
            if (terminalText == null) throw e
            // Turning the timeout into a null line leaves the loop as if the stream had ended, so
            // control reaches the terminal-text result below.
            null
        } ?: break
        when {
            // Lines starting with a colon are SSE comments. Other non-blank lines, such as id: or
            // retry:, are skipped by the empty-line branch.
            line.startsWith(":") -> continue
            line.startsWith("event:") -> { eventName = line.substringAfter(':').trim(); continue }
            // Several data lines are joined with newlines, and only one leading space after the
            // colon is removed. The trailing newline is just whitespace to the JSON parser.
            line.startsWith("data:") -> { data.append(line.substringAfter(':').removePrefix(" ")).append('\n'); continue }
            line.isNotEmpty() -> continue
        }
        // A blank line dispatches the event gathered so far.
        val name = eventName
        // Missing or malformed data becomes an empty object. A turn_started without an id, or a
        // transcribed event without text, is then dropped without an event.
        val json = runCatching { JsonParser.parseString(data.toString()).asJsonObject }.getOrNull() ?: JsonObject()
        // Cleared before dispatch, so the next event starts from empty name and data.
        eventName = null
        data.clear()
        when (name) {
            "turn_started" -> json.stringOrNull("conversation_id")?.let { id ->
                conversationId = id
                onEvent(ChatStreamEvent.TurnStarted(id))
            }
            "transcribed" -> json.stringOrNull("text")?.let { text ->
                transcript = text
                onEvent(ChatStreamEvent.Transcribed(text))
            }
            "assistant_message" -> {
                val text = json.stringOrNull("text").orEmpty()
                // A missing or non-primitive is_terminal counts as false.
                val isTerminal = json.get("is_terminal")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                onEvent(ChatStreamEvent.AssistantMessage(text, isTerminal))
                if (isTerminal) {
                    terminalText = text
                    // From here on each read may block for at most 3000 ms. A longer silence
                    // throws InterruptedIOException, which the read above turns into the end of
                    // the stream.
                    source.timeout().timeout(TERMINAL_GRACE_MS, TimeUnit.MILLISECONDS)
                }
            }
            "turn_done" -> {
                // If the final payload omits conversationId, the event falls back to the id from
                // turn_started; the returned response itself is left as parsed.
                val response = Gson().fromJson(json, ChatTurnResponse::class.java)
                onEvent(
                    ChatStreamEvent.TurnDone(
                        finalText = response.reply.orEmpty(),
                        conversationId = response.conversationId ?: conversationId,
                        resolvedDeviceId = response.resolvedDeviceId,
                    ),
                )
                return response
            }
            "error" -> {
                val message = json.stringOrNull("message").orEmpty()
                onEvent(ChatStreamEvent.Error(message))
                // The event's message becomes serverMessage. An empty message makes userMessageOr
                // show the default text instead.
                throw apiFailure(null, json.stringOrNull("error"), message, "语音对话失败，请重试")
            }
        }
    }
    // Reached when the stream ends or the grace timeout fires without a turn_done. Example: a
    // terminal assistant_message followed by 3 s of silence returns its text as the reply, with
    // resolvedDeviceId null.
    val text = terminalText
        ?: throw ApiException(null, "voice_stream_incomplete", "语音回复未完整返回，请稍后查看")
    onEvent(ChatStreamEvent.TurnDone(finalText = text, conversationId = conversationId, resolvedDeviceId = null))
    return ChatTurnResponse(
        ok = true,
        reply = text,
        conversationId = conversationId,
        transcribedText = transcript,
        error = null,
        message = null,
    )
}
