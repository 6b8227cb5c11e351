/*
 * Lists the reasons CloudVoiceRecorder can fail to start or return audio.
 */
package com.lorvilia.voice

/** Why a recording could not start or give audio; the UI maps each to its message. */
enum class VoiceRecordingError {
    UNSUPPORTED,
    INITIALIZATION_FAILED,
    NO_ACTIVE_RECORDING,
    TOO_SHORT,
    TOO_LONG,
}
