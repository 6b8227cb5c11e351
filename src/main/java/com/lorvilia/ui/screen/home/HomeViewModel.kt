package com.lorvilia.ui.screen.home

import androidx.lifecycle.ViewModel
import com.lorvilia.model.VoiceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeViewModel : ViewModel() {

    private val _voiceState = MutableStateFlow<VoiceState>(VoiceState.Idle)
    val voiceState: StateFlow<VoiceState> = _voiceState.asStateFlow()

    /**
     * Starts in NormalIdle. Only setHomeMode changes it; voice events never do.
     */
    private val _homeMode = MutableStateFlow(HomeMode.NormalIdle)
    val homeMode: StateFlow<HomeMode> = _homeMode.asStateFlow()

    /**
     * Marks the bottom mic session as pressed.
     */
    fun onVoicePress() {
        // Each setter overwrites the state without checking the current one, so any transition is
        // allowed, e.g. Failed straight to Understanding.
        _voiceState.value = VoiceState.Pressed
    }

    /**
     * Marks the mic session as released and moves to recognizing.
     */
    fun onVoiceRelease() {
        _voiceState.value = VoiceState.Recognizing()
    }

    /**
     * Moves to understanding with the recognized [text].
     */
    fun onVoiceRecognitionResult(text: String) {
        _voiceState.value = VoiceState.Understanding(text)
    }

    /**
     * Voice capture or pipeline failed.
     */
    fun onVoiceFailed() {
        _voiceState.value = VoiceState.Failed
    }

    /**
     * Clears voice UI to the default mic.
     */
    fun resetVoice() {
        // Nothing else returns to Idle, so the flow keeps its last state until this is called.
        _voiceState.value = VoiceState.Idle
    }

    /**
     * Overrides the home layout mode.
     */
    fun setHomeMode(mode: HomeMode) {
        _homeMode.value = mode
    }
}
