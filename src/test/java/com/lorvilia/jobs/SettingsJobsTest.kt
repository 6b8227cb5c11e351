package com.lorvilia.jobs

import androidx.appcompat.app.AppCompatDelegate
import com.lorvilia.R
import com.lorvilia.voice.SpeechRecognitionLanguage
import com.lorvilia.voice.SpeechRecognitionLanguageStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Profile and settings, signed in with the kitchen espresso bound. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule
    val app = AppRule()

    private fun openProfile() {
        app.node("Kitchen espresso", substring = true)
        app.tap(app.string(R.string.profile))
    }

    @Test
    fun profileShowsAccountMachineAndBuddy() {
        openProfile()
        app.node(app.string(R.string.profile_signed_in_provider, app.string(R.string.provider_google)))
        app.node(app.string(R.string.profile_current_machine))
        app.node(app.string(R.string.profile_machine_ready))
        app.node(app.string(R.string.profile_persona_title))
    }

    @Test
    fun privacyCentreOpensEachLegalDocument() {
        openProfile()
        app.tap(app.string(R.string.profile_privacy_legal))
        app.tap("US State Privacy Notice")
        app.node("For US users", substring = true)
    }

    @Test
    fun appLanguageSwitchesTheStringsToChineseAndTellsTheServer() {
        openProfile()
        app.tap(app.string(R.string.profile_language))
        app.tap("简体中文")
        app.until { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "zh" }
        // Android applies the per-app locale by reconfiguring the app and recreating its
        // activities; Robolectric's LocaleManager only keeps it.
        RuntimeEnvironment.setQualifiers("+zh")
        app.compose.activityRule.scenario.recreate()
        app.node("语言")
        app.until { app.backend.accountLocales()["Google user"] == "zh-CN" }
    }

    @Test
    fun speechRecognitionLanguageIsKept() {
        openProfile()
        app.tap(app.string(R.string.profile_language))
        app.tap(app.string(R.string.language_speech_chinese))
        app.until { SpeechRecognitionLanguageStore(app.app).current() == SpeechRecognitionLanguage.Chinese }
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToLogin() {
        openProfile()
        app.tap(app.string(R.string.profile_logout))
        app.node(app.string(R.string.login_welcome))
        assertNull(app.repository.savedAccessToken())
    }
}
