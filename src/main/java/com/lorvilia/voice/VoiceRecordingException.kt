/*
 * Carries a VoiceRecordingError, whose name becomes the exception message.
 */
package com.lorvilia.voice

class VoiceRecordingException(
    val reason: VoiceRecordingError,
    cause: Throwable? = null,
) : Exception(reason.name, cause)
