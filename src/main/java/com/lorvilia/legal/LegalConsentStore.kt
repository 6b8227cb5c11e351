/*
 * Persists acceptance of the current terms and privacy versions in a private SharedPreferences
 * file; raising either version constant in LegalDocuments invalidates earlier acceptance until
 * acceptRequiredDocuments runs again.
 */
package com.lorvilia.legal

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class LegalConsentStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("legal_consent", Context.MODE_PRIVATE)

    /**
     * A missing key reads as null, which never equals a constant, so a fresh install returns
     * false.
     */
    fun hasAcceptedRequiredDocuments(): Boolean =
        preferences.getString(KEY_TERMS_VERSION, null) == LegalDocuments.TERMS_VERSION &&
            preferences.getString(KEY_PRIVACY_VERSION, null) == LegalDocuments.PRIVACY_VERSION

    /**
     * Locale and timestamp are stored for record only; the check above reads neither.
     */
    fun acceptRequiredDocuments(locale: Locale = appContext.resources.configuration.locales[0]) {
        preferences.edit()
            .putString(KEY_TERMS_VERSION, LegalDocuments.TERMS_VERSION)
            .putString(KEY_PRIVACY_VERSION, LegalDocuments.PRIVACY_VERSION)
            .putString(KEY_LOCALE, locale.toLanguageTag())
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val KEY_TERMS_VERSION = "terms_version"
        private const val KEY_PRIVACY_VERSION = "privacy_version"
        private const val KEY_LOCALE = "accepted_locale"
        private const val KEY_ACCEPTED_AT = "accepted_at"
    }
}
