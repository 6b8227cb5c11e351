package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.BuildConfig
import com.lorvilia.auth.AuthResult
import com.lorvilia.auth.AuthSessionRefresher
import com.lorvilia.auth.LoginMethod
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.UserProfile
import com.lorvilia.network.ApiException
import com.lorvilia.network.BackendApi
import com.lorvilia.network.ChatHistory
import com.lorvilia.network.LorviLiaRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository: LorviLiaRepository = LorviLiaRepository(application.applicationContext)
    private val sessionRefresher = BuildConfig.AUTH_REFRESH_URL.takeIf { it.isNotBlank() }?.let { endpoint ->
        AuthSessionRefresher(repository, BackendApi(endpoint), BuildConfig.SUPABASE_ANON_KEY)
    }

    private val _userProfile = MutableStateFlow(repository.getUserProfile())
    private val _isLoggedIn = MutableStateFlow(repository.isLoggedIn())
    private val _loginMethod = MutableStateFlow(repository.savedLoginMethod())
    private val _accessToken = MutableStateFlow(repository.accessToken())
    private val _startupAuthState = MutableStateFlow(StartupAuthState.CHECKING)

    private val _pendingVoiceTurn = MutableStateFlow<PendingVoiceTurn?>(null)
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _chatConversationId = MutableStateFlow<String?>(null)
    private val _isChatSending = MutableStateFlow(false)
    private val _isLoadingChatHistory = MutableStateFlow(false)
    private var chatHistoryLoaded = false
    private var chatNeedsNewConversation = false
    private var chatStateGeneration = 0L
    private var localChatMessageSeq = 0L
    private var displayedChatConversationId: String? = null
    private var lastChatHistoryRefreshAtMs = 0L

    private class ChatStateChangedException : Exception()

    private suspend fun ensureChatConversation(
        beforeMessageId: String? = null,
        expectedGeneration: Long,
    ): Result<String> {
        /**
         * Checked before and after the suspending create call so a result that finishes after
         * resetChatState bumped the generation is dropped instead of landing in the new chat.
         */
        if (chatStateGeneration != expectedGeneration) return Result.failure(ChatStateChangedException())
        /**
         * A cached id is ignored while chatNeedsNewConversation is set, so a reset always forces a
         * fresh conversation.
         */
        val cachedConversationId = _chatConversationId.value?.takeIf { !chatNeedsNewConversation }
        if (cachedConversationId != null) {
            return Result.success(cachedConversationId)
        }

        val result = apiCall { repository.createChatConversation() }
        if (chatStateGeneration != expectedGeneration) return Result.failure(ChatStateChangedException())
        if (result.isSuccess) {
            val id = result.getOrThrow()
            // A divider is only added when earlier messages exist, so an empty chat never starts
            // with one.
            if (_chatMessages.value.isNotEmpty()) {
                // Without beforeMessageId the divider is appended at the tail.
                if (beforeMessageId == null) appendConversationDivider()
                else insertConversationDividerBefore(beforeMessageId)
            }
            _chatConversationId.value = id
            displayedChatConversationId = id
            chatNeedsNewConversation = false
        }
        return result
    }

    private fun appendConversationDivider() {
        _chatMessages.update { messages ->
            messages + ChatMessage.ConversationDivider(
                id = nextChatMessageId("divider"),
                createdAt = System.currentTimeMillis(),
            )
        }
    }

    private fun insertConversationDividerBefore(messageId: String) {
        _chatMessages.update { messages ->
            val insertIndex = messages.indexOfFirst { it.id == messageId }
            // Nothing is added when the id is missing or a divider already sits just before it. At
            // index 0, getOrNull(-1) is null, so the divider goes first.
            if (insertIndex < 0 || messages.getOrNull(insertIndex - 1) is ChatMessage.ConversationDivider) {
                return@update messages
            }
            messages.toMutableList().also { next ->
                next.add(
                    insertIndex,
                    ChatMessage.ConversationDivider(
                        id = nextChatMessageId("divider"),
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    private fun renderRestoredChatHistory(history: ChatHistory?) {
        val serverConversationId = history?.conversationId
        // Only a continueable conversation becomes the active id. The server id is still tracked
        // as displayed so the same history is recognised on the next restore.
        val continueableId = serverConversationId.takeIf { history?.isContinueable == true }
        val restoredMessages = history?.messages.orEmpty()

        if (_chatMessages.value.isEmpty()) {
            _chatMessages.value = restoredMessages
        } else if (displayedChatConversationId == serverConversationId) {
            _chatMessages.update { local ->
                val localLastRoundStart = local.indexOfLast { it is ChatMessage.ConversationDivider } + 1
                local.take((localLastRoundStart)) + restoredMessages
            }
        } else if (restoredMessages.isNotEmpty()) {
            // Different server conversation: the history is appended after a divider rather than
            // merged.
            appendConversationDivider()
            _chatMessages.update { local -> local + restoredMessages }
        }
        _chatConversationId.value = continueableId
        displayedChatConversationId = serverConversationId
    }

    private fun isConversationReplacement(previousId: String?, nextId: String?): Boolean {
        // Blank or null on either side counts as no replacement.
        return !previousId.isNullOrBlank() && !nextId.isNullOrBlank() && previousId != nextId
    }

    private fun isClosedConversationError(error: Throwable): Boolean {
        return (error as? ApiException)?.errorCode in setOf("conversation_archived", "conversation_expired")
    }

    private fun nextChatMessageId(prefix: String): String {
        localChatMessageSeq += 1L
        // The counter keeps ids distinct within the same millisecond, e.g. "divider_<ms>_3".
        return "${prefix}_${System.currentTimeMillis()}_$localChatMessageSeq"
    }

    private fun resetChatState() {
        // Bumping the generation makes in-flight ensureChatConversation calls fail with
        // ChatStateChangedException.
        chatStateGeneration += 1L
        _pendingVoiceTurn.value = null
        _chatMessages.value = emptyList()
        _chatConversationId.value = null
        _isChatSending.value = false
        _isLoadingChatHistory.value = false
        chatHistoryLoaded = false
        chatNeedsNewConversation = true
        localChatMessageSeq = 0L
        lastChatHistoryRefreshAtMs = 0L
        displayedChatConversationId = null
    }

    private suspend fun <T> apiCall(block: suspend () -> T): Result<T> {
        // Captured before the call so an unauthorized response expires only the session that sent
        // it.
        val generation = repository.currentSessionGeneration()
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            if (error is ApiException && error.isUnauthorized) {
                onAuthExpired(generation)
            }
            Result.failure(error)
        }
    }

    private suspend fun validateSavedSessionOnStartup(): Boolean {
        if (_accessToken.value.isNullOrBlank()) return false

        if (repository.isAccessTokenExpiringSoon()) {
            refreshSavedSession(force = false)
        }
        // The refresh result is not checked. A successful device call with a non-blank token
        // afterwards decides validity.
        val accessValid = refreshDevices().isSuccess && !_accessToken.value.isNullOrBlank()

        return accessValid
    }

    private suspend fun refreshSavedSession(force: Boolean): Result<AuthResult> {
        val refresher = sessionRefresher ?: return Result.failure(IllegalStateException("未配置登录刷新器"))
        val provider = _loginMethod.value ?: repository.savedLoginMethod()
        return refresher.refresh(provider, force)
            .mapCatching { result ->
                check(applyAuthResult(result)) { "刷新未返回有效登录凭证" }
                result
            }
            .onFailure { error ->
                // 刷新终态失败且带有会话代次时才按登录过期处理。
                if (error is ApiException && error.isTerminalRefreshFailure) {
                    error.sessionGeneration?.let(::onAuthExpired)
                }
            }
    }

    private fun applyAuthResult(result: AuthResult): Boolean {
        // A result from an older session generation is rejected before any state changes.
        result.sessionGeneration?.let { generation ->
            if (!repository.isSessionGenerationCurrent(generation)) return false
        }
        val accessToken = result.accessToken?.takeIf { it.isNotBlank() } ?: return false

        _isLoggedIn.value = true
        _startupAuthState.value = StartupAuthState.AUTHENTICATED
        _loginMethod.value = result.provider
        _accessToken.value = accessToken
        repository.saveLoginMethod(result.provider)

        val updatedProfile = _userProfile.value.copy(
            name = result.displayName.takeIf { it.isNotBlank() }.orEmpty(),
            email = result.email.orEmpty(),
            avatarUrl = result.avatarUrl ?: _userProfile.value.avatarUrl,
        )
        _userProfile.value = updatedProfile
        repository.saveUserProfile(updatedProfile)
        return true
    }
}
