/*
 * Closed set of voice input states, where only Recognizing and Understanding carry text.
 */
package com.lorvilia.model

sealed interface VoiceState {
    data object Idle : VoiceState
    data object Pressed : VoiceState
    data class Recognizing(val partialText: String = "") : VoiceState
    data class Understanding(val text: String) : VoiceState
    data object Failed : VoiceState
}
