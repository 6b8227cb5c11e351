/*
 * Pairs a language tag with its native display name; both must be non-blank.
 */
package com.lorvilia.localization

data class SupportedAppLanguage(
    val languageTag: String,
    val nativeName: String
) {
    init {
        require(languageTag.isNotBlank()) { "languageTag must not be blank" }
        require(nativeName.isNotBlank()) { "nativeName must not be blank" }
    }
}
