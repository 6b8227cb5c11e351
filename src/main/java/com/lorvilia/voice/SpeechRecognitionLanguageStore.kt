/*
 * Saves and reads the chosen language as its code in a private preferences file. set uses apply,
 * which updates memory at once and writes to disk in the background, so a following current()
 * already sees the new value. current decodes through fromCode, so a missing or unknown string
 * reads as Auto.
 */
package com.lorvilia.voice

import android.content.Context

/**
 * Keeps the chosen speech-recognition language in plain preferences; Auto until one is chosen.
 */
class SpeechRecognitionLanguageStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun current(): SpeechRecognitionLanguage =
        SpeechRecognitionLanguage.fromCode(preferences.getString(KEY_LANGUAGE, null))

    fun set(language: SpeechRecognitionLanguage) {
        preferences.edit()
            .putString(KEY_LANGUAGE, language.code)
            .apply()
    }

    private companion object {
        const val FILE_NAME = "speech_recognition"
        const val KEY_LANGUAGE = "language"
    }
}
