/*
 * Pins down how AppLanguageCatalog turns system locale tags into one of its supported languages,
 * and how it checks itself when built. Resolution walks the preference list in order and stops at
 * the first usable tag. When nothing fits, it returns the catalog's fallback language. Matching
 * compares an explicit choice against one entry, and scripts have to agree.
 */
package com.lorvilia.localization

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLanguageCatalogTest {
    private val catalog = LorviLiaLanguages.catalog
    private val english = SupportedAppLanguage(languageTag = "en", nativeName = "English")
    private val chinese = SupportedAppLanguage(languageTag = "zh", nativeName = "简体中文")

    @Test
    fun systemLanguagesResolveInPreferenceOrderWithEnglishFallback() {
        // fr-FR matches nothing, so zh-Hans-CN is the first tag that matches and reaches the plain
        // zh entry; en-US is never consulted.
        assertEquals(chinese, catalog.resolveSystemLanguages(listOf("fr-FR", "zh-Hans-CN", "en-US")))
        assertEquals(english, catalog.resolveSystemLanguages(listOf("en-GB", "zh")))
        assertEquals(chinese, catalog.resolveSystemLanguage("zh-Hant-TW"))
        // Empty and ill-formed tags are skipped rather than thrown on, which leaves the English
        // fallback, and a null tag does the same.
        assertEquals(english, catalog.resolveSystemLanguages(listOf("fr", "", "x-ill-formed")))
        assertEquals(english, catalog.resolveSystemLanguage(null))
    }

    @Test
    fun exactTagsWinAndScriptsMustAgree() {
        val british = SupportedAppLanguage(languageTag = "en-GB", nativeName = "British English")
        val hans = SupportedAppLanguage(languageTag = "zh-Hans", nativeName = "简体中文")
        // The fallback is given as "EN" yet accepted, so tag comparison ignores case; the same
        // holds for the lower-case "en-gb" below.
        val regional = AppLanguageCatalog(listOf(english, british, hans), fallbackLanguageTag = "EN")
        assertEquals(british, regional.resolveSystemLanguage("en-gb"))
        // en-AU has no exact entry and falls back to the bare en. zh-Hant-TW differs in script
        // from the only zh entry, zh-Hans, so it lands on the fallback.
        assertEquals(english, regional.resolveSystemLanguage("en-AU"))
        assertEquals(english, regional.resolveSystemLanguage("zh-Hant-TW"))
        assertTrue(regional.matches(AppLanguage.Explicit("zh-Hans-CN"), hans))
        assertFalse(regional.matches(AppLanguage.Explicit("zh-Hant"), hans))
        // System is not an explicit tag, so it matches no entry.
        assertFalse(regional.matches(AppLanguage.System, english))
    }

    @Test
    fun catalogRejectsDuplicateTagsAndUnknownFallback() {
        assertThrows(IllegalArgumentException::class.java) {
            // Tags that differ only in case count as duplicates.
            AppLanguageCatalog(listOf(english, english.copy(languageTag = "EN")), fallbackLanguageTag = "en")
        }
        assertThrows(IllegalStateException::class.java) {
            // A fallback that is absent from the list fails with IllegalStateException, not
            // IllegalArgumentException.
            AppLanguageCatalog(listOf(english), fallbackLanguageTag = "zh")
        }
    }
}
