/*
 * Checks under Robolectric that consent to the required legal documents outlives the store
 * instance that recorded it, and lapses once the stored privacy version no longer matches the
 * current one.
 */
package com.lorvilia.legal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalConsentStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun consentHoldsOnlyForTheCurrentVersions() {
        assertFalse(LegalConsentStore(context).hasAcceptedRequiredDocuments())
        // Each step builds a new store, so the acceptance has to come back from the persisted
        // preferences and not from the instance that recorded it.
        LegalConsentStore(context).acceptRequiredDocuments()
        assertTrue(LegalConsentStore(context).hasAcceptedRequiredDocuments())

        // Consent given to an older privacy policy must be asked for again.
        context.getSharedPreferences("legal_consent", Context.MODE_PRIVATE).edit()
            .putString("privacy_version", "2025-01-01")
            .commit()
        assertFalse(LegalConsentStore(context).hasAcceptedRequiredDocuments())
    }
}
