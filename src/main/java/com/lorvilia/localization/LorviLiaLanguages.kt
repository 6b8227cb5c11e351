/*
 * Builds the shared catalog of English and Simplified Chinese, with English as the fallback.
 */
package com.lorvilia.localization

object LorviLiaLanguages {
    val catalog = AppLanguageCatalog(
        supportedLanguages = listOf(
            SupportedAppLanguage(languageTag = "en", nativeName = "English"),
            SupportedAppLanguage(languageTag = "zh", nativeName = "简体中文")
        ),
        fallbackLanguageTag = "en"
    )
}
