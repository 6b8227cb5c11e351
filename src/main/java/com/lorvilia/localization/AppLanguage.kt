/*
 * Models the language choice: follow the system, or use a fixed non-blank tag.
 */
package com.lorvilia.localization

sealed interface AppLanguage {
    data object System : AppLanguage
    data class Explicit(val languageTag: String) : AppLanguage {
        init {
            require(languageTag.isNotBlank()) { "languageTag must not be blank" }
        }
    }
}
