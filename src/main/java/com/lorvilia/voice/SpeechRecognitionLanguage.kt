/*
 * Pairs each recognition language with the short code used on the wire and in storage. fromCode
 * matches by exact, case-sensitive equality, so "EN" and null both come back as Auto.
 */
package com.lorvilia.voice

/**
 * Language the server's speech recogniser listens for in a voice turn. The order is the one the
 * language settings list shows; code goes out as speech_language and is what the store persists.
 */
enum class SpeechRecognitionLanguage(val code: String) {
    Auto("auto"),
    Chinese("zh"),
    English("en"),
    Spanish("es"),
    Hindi("hi"),
    Arabic("ar"),
    Portuguese("pt"),
    French("fr"),
    Russian("ru"),
    ;

    companion object {
        /** An unknown or missing code falls back to Auto. */
        fun fromCode(code: String?): SpeechRecognitionLanguage =
            entries.firstOrNull { it.code == code } ?: Auto
    }
}
