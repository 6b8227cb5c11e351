/*
 * Chooses the user-facing text for a failure. It reads the exception's own message for unconfirmed
 * voice results and the server's message for API errors.
 */
package com.lorvilia.network

/**
 * Null or blank text falls back to defaultMessage; other throwables never show their own message.
 */
fun Throwable.userMessageOr(defaultMessage: String): String {
    return when (this) {
        is VoiceResultUnconfirmedException -> message?.takeIf { it.isNotBlank() }
            ?: defaultMessage
        is ApiException -> serverMessage?.takeIf { it.isNotBlank() } ?: defaultMessage
        else -> defaultMessage
    }
}
