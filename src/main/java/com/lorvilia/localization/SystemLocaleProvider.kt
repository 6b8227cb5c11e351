/*
 * Reads the device's locale list from system resources, which are separate from the app's
 * configuration, and checks whether the primary language matches a requested tag.
 */
package com.lorvilia.localization

import android.content.res.Resources
import java.util.Locale

object SystemLocaleProvider {

    fun languageTags(): List<String> {
        val systemLocales = Resources.getSystem().configuration.locales
        return List(systemLocales.size()) { index ->
            systemLocales[index].toLanguageTag()
        }
    }

    fun primaryLanguageTag(): String? = languageTags().firstOrNull()

    fun primaryLanguageMatches(languageTag: String): Boolean {
        // Only language subtags are compared, so "zh-TW" matches "zh-CN". Having no device locale
        // gives false.
        val primaryLanguage = primaryLanguageTag()?.let { Locale.forLanguageTag(it) }?.language.orEmpty()
        val requestedLanguage = Locale.forLanguageTag(languageTag).language
        return primaryLanguage.isNotBlank() && primaryLanguage == requestedLanguage
    }
}
