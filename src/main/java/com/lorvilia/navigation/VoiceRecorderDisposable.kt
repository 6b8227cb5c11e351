/*
 * Cancels the given recorder when the DisposableEffect returning this result is disposed.
 */
package com.lorvilia.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.lorvilia.voice.CloudVoiceRecorder

class VoiceRecorderDisposable(private val voiceRecorder: CloudVoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.cancel()
    }
}
