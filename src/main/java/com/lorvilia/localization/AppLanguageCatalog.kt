/*
 * Holds the languages the app offers and one fallback, and checks at construction that they are
 * consistent. Device tags resolve in list order, first by a case-insensitive exact tag and then by
 * the same language with a compatible script. Any input that finds nothing resolves to the
 * fallback. matches applies the same language and script rule to an explicit preference.
 */
package com.lorvilia.localization

import java.util.Locale

class AppLanguageCatalog(
    supportedLanguages: List<SupportedAppLanguage>,
    fallbackLanguageTag: String
) {
    /**
     * Copied with toList, so later changes to the caller's list do not affect the catalog.
     */
    val supportedLanguages: List<SupportedAppLanguage> = supportedLanguages.toList()

    /**
     * Property initializers run before the init block, so an empty list fails here with
     * IllegalStateException before the emptiness check runs.
     */
    val fallbackLanguage: SupportedAppLanguage = checkNotNull(
        this.supportedLanguages.firstOrNull {
            it.languageTag.equals(fallbackLanguageTag, ignoreCase = true)
        }
    ) { "fallbackLanguageTag must identify a supported language" }

    init {
        require(this.supportedLanguages.isNotEmpty()) { "supportedLanguages must not be empty" }
        // Tags are unique ignoring case, so "en" and "EN" together are rejected.
        require(
            this.supportedLanguages.map { it.languageTag.lowercase(Locale.ROOT) }.distinct().size ==
                this.supportedLanguages.size
        ) { "supported language tags must be unique" }
    }

    fun resolveSystemLanguage(primarySystemLanguageTag: String?): SupportedAppLanguage =
        resolveSystemLanguages(listOfNotNull(primarySystemLanguageTag))

    /**
     * The first device tag that finds support wins. For example, ["fr-FR", "zh-Hans-CN"]: "fr"
     * finds nothing, while "zh-Hans-CN" matches "zh" because that entry has no script.
     */
    fun resolveSystemLanguages(systemLanguageTags: List<String>): SupportedAppLanguage =
        systemLanguageTags
            .firstNotNullOfOrNull(::findSupported)
            ?: fallbackLanguage

    /**
     * System never matches a specific entry. "zh-Hant-TW" matches "zh", but "zh-Hant" does not
     * match "zh-Hans".
     */
    fun matches(preference: AppLanguage, supported: SupportedAppLanguage): Boolean =
        when (preference) {
            AppLanguage.System -> false
            is AppLanguage.Explicit -> {
                preference.languageTag.equals(supported.languageTag, ignoreCase = true) || run {
                    val preferredLocale = Locale.forLanguageTag(preference.languageTag)
                    val supportedLocale = Locale.forLanguageTag(supported.languageTag)
                    // A tag that yields no language subtag can only match by exact text.
                    preferredLocale.language.isNotBlank() &&
                        preferredLocale.language == supportedLocale.language &&
                        (preferredLocale.script.isBlank() ||
                            supportedLocale.script.isBlank() ||
                            preferredLocale.script == supportedLocale.script)
                }
            }
        }

    private fun findExact(languageTag: String): SupportedAppLanguage? =
        supportedLanguages.firstOrNull { it.languageTag.equals(languageTag, ignoreCase = true) }

    private fun findSupported(languageTag: String): SupportedAppLanguage? {
        if (languageTag.isBlank()) return null
        // The exact match is tried first, so an exact entry beats an earlier entry that only
        // shares the language.
        findExact(languageTag)?.let { return it }
        val systemLocale = Locale.forLanguageTag(languageTag)
        if (systemLocale.language.isBlank()) return null
        return supportedLanguages.firstOrNull { supported ->
            val supportedLocale = Locale.forLanguageTag(supported.languageTag)
            systemLocale.language == supportedLocale.language &&
                (systemLocale.script.isBlank() ||
                    supportedLocale.script.isBlank() ||
                    systemLocale.script == supportedLocale.script)
        }
    }
}
