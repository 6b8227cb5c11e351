/*
 * Reads and sets the app's own locale through AppCompatDelegate, where an empty locale list means
 * following the system. It also reduces the current choice and the device's locales to one
 * catalog-supported tag.
 */
package com.lorvilia.localization

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object AppLocaleManager {

    /**
     * Returns the context configuration's first locale, which reflects any app override applied to
     * that context.
     */
    fun currentLocale(context: Context): Locale =
        context.resources.configuration.locales.get(0)

    fun currentLanguage(): AppLanguage {
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Only the first app locale is kept. An empty list gives "" and so System.
        val tag = tags.split(',').firstOrNull()?.trim().orEmpty()
        return if (tag.isBlank()) {
            AppLanguage.System
        } else {
            AppLanguage.Explicit(tag)
        }
    }

    fun applyLanguage(language: AppLanguage): Boolean {
        // Data-class equality is case-sensitive, so "EN" after "en" is applied again. Returns true
        // only when new locales were set.
        if (currentLanguage() == language) return false

        val locales = when (language) {
            // An empty list clears the override.
            AppLanguage.System -> LocaleListCompat.getEmptyLocaleList()
            is AppLanguage.Explicit -> LocaleListCompat.forLanguageTags(language.languageTag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
        return true
    }

    fun resolvedSystemLanguage(
        catalog: AppLanguageCatalog = LorviLiaLanguages.catalog
    ): SupportedAppLanguage = catalog.resolveSystemLanguages(SystemLocaleProvider.languageTags())

    fun currentRequestLanguageTag(
        catalog: AppLanguageCatalog = LorviLiaLanguages.catalog
    ): String = requestLanguageTag(
        language = currentLanguage(),
        systemLanguageTags = SystemLocaleProvider.languageTags(),
        catalog = catalog
    )

    /**
     * For example, Explicit("fr") gives the fallback "en", and System with ["zh-Hant-TW"] gives
     * "zh", which is sent as "zh-CN".
     */
    internal fun requestLanguageTag(
        language: AppLanguage,
        systemLanguageTags: List<String>,
        catalog: AppLanguageCatalog = LorviLiaLanguages.catalog
    ): String {
        val supported = when (language) {
            AppLanguage.System -> catalog.resolveSystemLanguages(systemLanguageTags)
            is AppLanguage.Explicit ->
                catalog.supportedLanguages.firstOrNull { catalog.matches(language, it) }
                    ?: catalog.fallbackLanguage
        }
        // Lowercased, so a "ZH" entry also maps to "zh-CN".
        return when (supported.languageTag.lowercase(Locale.ROOT)) {
            "zh" -> "zh-CN"
            else -> supported.languageTag
        }
    }
}
