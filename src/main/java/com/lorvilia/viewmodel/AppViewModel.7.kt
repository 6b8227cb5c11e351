package com.lorvilia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.network.BrewFeedbackPayload
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.CoffeeProfileResponse
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.voice.SpeechRecognitionLanguage
import com.lorvilia.voice.SpeechRecognitionLanguageStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var activeCloudContentLanguageTag: String? = null
    private var chatHistoryLoaded = false
    private var desiredAccountLocaleSync: Pair<Long, String>? = null
    private var lastChatHistoryRefreshAtMs = 0L
    private val repository = LorviLiaRepository(application)
    private val speechRecognitionLanguageStore = SpeechRecognitionLanguageStore(application)
    private val _speechRecognitionLanguage = MutableStateFlow(speechRecognitionLanguageStore.get())
    private val accountLocaleSyncMutex = Mutex()

    suspend fun getCoffeeProfile(): Result<CoffeeProfileResponse> =
        apiCall { repository.getCoffeeProfile() }

    fun onCloudContentLanguageChanged(
        languageTag: String = AppLocaleManager.currentRequestLanguageTag()
    ) {
        val previousLanguageTag = activeCloudContentLanguageTag
        if (previousLanguageTag == languageTag) return
        activeCloudContentLanguageTag = languageTag
        // The sync is scheduled even for the first tag, before the early return below.
        scheduleAccountLocaleSync(languageTag)
        // The first language set needs no reload of language-dependent content.
        if (previousLanguageTag == null) return
        // A real change discards the cached bean and chat-history state so both reload in the new
        // language.
        clearCurrentDeviceBean()
        chatHistoryLoaded = false
        lastChatHistoryRefreshAtMs = 0L
        viewModelScope.launch {
            refreshCurrentDeviceBean()
        }
    }

    fun setSpeechRecognitionLanguage(language: SpeechRecognitionLanguage) {
        if (_speechRecognitionLanguage.value == language) return
        // Persisted before the flow updates, so observers never see an unsaved value.
        speechRecognitionLanguageStore.set(language)
        _speechRecognitionLanguage.value = language
    }

    // Only the most recently requested locale is sent, and only while its session is still current.
    private fun scheduleAccountLocaleSync(languageTag: String) {
        // Pairing the generation with the tag means the same tag requested in a new session counts
        // as a new target.
        val target = repository.currentSessionGeneration() to languageTag
        desiredAccountLocaleSync = target
        viewModelScope.launch {
            accountLocaleSyncMutex.withLock {
                // A later call has replaced desiredAccountLocaleSync, so this stale tag is
                // dropped. The mutex runs queued launches one at a time, and each compares against
                // the newest target.
                if (desiredAccountLocaleSync != target) return@withLock
                // The session generation captured at scheduling is no longer current, so the
                // locale is not sent for another session.
                if (!repository.isSessionGenerationCurrent(target.first)) return@withLock
                runCatching { repository.updateAccountLocale(target.second) }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        Log.w(
                            "LorviLiaLocale",
                            "\u540c\u6b65\u8d26\u53f7\u9ed8\u8ba4\u8bed\u8a00\u5931\u8d25",
                            error
                        )
                    }
            }
        }
    }

    suspend fun getLatestBrew(deviceId: String): Result<RecentBrewDto> =
        apiCall { repository.getLatestBrew(deviceId) }

    suspend fun submitBrewFeedback(
        brewId: String,
        feedback: BrewFeedbackPayload,
        feedbackComment: String? = null
    ): Result<String> =
        apiCall { repository.submitBrewFeedback(brewId, feedback, feedbackComment) }
}
