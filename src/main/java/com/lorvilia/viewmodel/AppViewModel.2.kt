package com.lorvilia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.auth.AuthResult
import com.lorvilia.auth.LoginMethod
import com.lorvilia.auth.LogoutCoordinator
import com.lorvilia.auth.apple.AppleAuthProvider
import com.lorvilia.auth.google.GoogleAuthProvider
import com.lorvilia.auth.wechat.WechatAuthProvider
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceMember
import com.lorvilia.model.UserProfile
import com.lorvilia.network.ChatAudioPayload
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.DeviceBeanDto
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LorviLiaRepository(application)
    private val logoutCoordinator = LogoutCoordinator()
    /** 应用登录结果，成功后刷新设备列表。 */
    fun onLoginSuccess(result: AuthResult) {
        // A failed or rejected auth result skips the device refresh.
        if (!applyAuthResult(result)) return

        viewModelScope.launch {
            refreshDevices()
        }
    }

    /** 退出云端会话，并清除本地会话和第三方登录会话；云端或第三方退出失败只记录日志。 */
    suspend fun logout() {
        // Read before the coordinator runs, because the local-session step sets _loginMethod to
        // null and the provider sign-out still needs to know which provider to sign out of.
        val method = _loginMethod.value
        logoutCoordinator.run(
            clearCloudSession = { repository.logout() },
            clearLocalSession = { onLogout() },
            clearProviderSession = { signOutProvider(method) },
            onCloudFailure = { error ->
                Log.w("LorviLiaAuth", "云端退出登录失败，仍将清除本地会话", error)
            },
            onProviderFailure = { error ->
                Log.w("LorviLiaAuth", "第三方登录退出失败", error)
            },
        )
    }

    /** 本地清理登录态，不负责第三方厂商退出。 */
    fun onLogout() {
        repository.clearSession()
        clearInMemorySession()
    }

    fun onAuthExpired(sessionGeneration: Long? = null) {
        // With a generation, expiry only clears state when the repository confirms that generation
        // is still the live session, so a late expiry from an earlier login leaves a newer session
        // alone. With null, the repository session is not touched and only in-memory state is
        // reset.
        if (sessionGeneration != null && !repository.clearSessionIfGeneration(sessionGeneration)) {
            return
        }
        clearInMemorySession()
    }

    /**
     * Every per-account flow, cache and version map is reset so the next login starts with nothing
     * from this account. The startup state becomes UNAUTHENTICATED, not INITIALIZING.
     */
    private fun clearInMemorySession() {
        _isLoggedIn.value = false
        _startupAuthState.value = StartupAuthState.UNAUTHENTICATED
        _loginMethod.value = null
        _accessToken.value = null
        _userProfile.value = UserProfile()
        _devices.value = emptyList()
        _hasResolvedDevices.value = false
        _isLoadingDevices.value = false
        _deviceMembers.value = emptyMap()
        _isLoadingDeviceMembers.value = emptySet()
        _deviceMembersErrors.value = emptyMap()
        _transferringOwnershipDeviceIds.value = emptySet()
        _revokingMemberIds.value = emptySet()
        _unbindingDeviceIds.value = emptySet()
        deviceMembersRequestVersions.clear()
        _currentDeviceBean.value = null
        _hasResolvedCurrentDeviceBean.value = false
        currentBeanDeviceId = null
        currentBeanContentLanguageTag = null
        activeCloudContentLanguageTag = null
        desiredAccountLocaleSync = null
        lastDeviceRefreshAtMs = 0L
        lastCurrentBeanRefreshAtMs = 0L
        deviceListSyncError = null
        expiredRuntimeStateDeviceIds.clear()
        appliedDeviceRequestVersions.clear()
        clearDeviceSyncFailure()
        resetChatState()
    }

    private suspend fun signOutProvider(method: LoginMethod?) {
        when (method) {
            null -> Unit
            LoginMethod.GOOGLE -> GoogleAuthProvider(getApplication()).signOut()
            LoginMethod.WECHAT -> WechatAuthProvider(getApplication()).signOut()
            LoginMethod.APPLE -> AppleAuthProvider().signOut()
        }
    }

    fun queueVoiceTurn(audio: ChatAudioPayload) {
        // The millisecond timestamp is the turn id. A newer turn replaces an unconsumed one.
        _pendingVoiceTurn.value = PendingVoiceTurn(System.currentTimeMillis().toString(), audio)
    }

    fun consumeVoiceTurn(id: String) {
        // A consumer holding an older id cannot clear a newer queued turn.
        if (_pendingVoiceTurn.value?.id == id) {
            _pendingVoiceTurn.value = null
        }
    }

    suspend fun restoreLatestChatHistoryIfNeeded(
        force: Boolean = false,
        minRefreshIntervalMs: Long = 1000L,
    ): Result<Unit> = chatHistoryRefreshMutex.withLock {
        // The mutex makes concurrent callers queue, so a second caller usually returns here once
        // the first has loaded history.
        if (!force && chatHistoryLoaded) return@withLock Result.success(Unit)
        if (_isChatSending.value) return@withLock Result.success(Unit)
        // 强制刷新时按最小间隔节流
        if (force && System.currentTimeMillis() - lastChatHistoryRefreshAtMs < minRefreshIntervalMs) {
            return@withLock Result.success(Unit)
        }
        val generation = chatStateGeneration
        _isLoadingChatHistory.value = true
        val result = apiCall { repository.loadLatestChatHistory() }
        result.onSuccess { history ->
            // 请求期间聊天状态被重置或正在发送时，丢弃恢复结果
            if (chatStateGeneration == generation && !_isChatSending.value) {
                renderRestoredChatHistory(history)
                // Null history, or history not marked continueable, means the next message must
                // start a new conversation.
                chatNeedsNewConversation = history?.isContinueable != true
                chatHistoryLoaded = true
                // Set only when history is applied, so a failed or discarded load does not delay
                // the next forced retry.
                lastChatHistoryRefreshAtMs = System.currentTimeMillis()
            }
        }
        // Cleared on both success and failure.
        _isLoadingChatHistory.value = false
        // The history is applied above, so callers only see whether the load succeeded.
        result.map { }
    }

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    private val _hasResolvedDevices = MutableStateFlow(false)
    private val _currentDeviceBean = MutableStateFlow<DeviceBeanDto?>(null)
    private val _hasResolvedCurrentDeviceBean = MutableStateFlow(false)
    private val _isLoadingDevices = MutableStateFlow(false)
    private val _deviceMembers = MutableStateFlow<Map<String, List<DeviceMember>>>(emptyMap())
    private val _isLoadingDeviceMembers = MutableStateFlow<Set<String>>(emptySet())
    private val _deviceMembersErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _transferringOwnershipDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    private val _revokingMemberIds = MutableStateFlow<Set<String>>(emptySet())
    private val _unbindingDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    private val _userProfile = MutableStateFlow(UserProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    /** 当前登录状态。 */
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _loginMethod = MutableStateFlow<LoginMethod?>(null)
    /** 当前登录方式。 */
    val loginMethod: StateFlow<LoginMethod?> = _loginMethod.asStateFlow()

    private val _accessToken = MutableStateFlow<String?>(null)
    /** 当前用户的 accessToken。 */
    val accessToken: StateFlow<String?> = _accessToken.asStateFlow()

    private val _startupAuthState = MutableStateFlow(StartupAuthState.INITIALIZING)
    /** 启动期会话恢复状态。 */
    val startupAuthState: StateFlow<StartupAuthState> = _startupAuthState.asStateFlow()

    private val _pendingVoiceTurn = MutableStateFlow<PendingVoiceTurn?>(null)
    /** 等待消费的语音轮次。 */
    val pendingVoiceTurn: StateFlow<PendingVoiceTurn?> = _pendingVoiceTurn.asStateFlow()

    /** 聊天消息列表。 */
    val chatMessages: StateFlow<List<ChatMessage>> = repository.chatMessages
    /** 当前会话 ID。 */
    val chatConversationId: StateFlow<String?> = repository.currentConversationId
    private val _isChatSending = MutableStateFlow(false)
    /** 聊天消息发送中状态。 */
    val isChatSending: StateFlow<Boolean> = _isChatSending.asStateFlow()

    private val _isLoadingChatHistory = MutableStateFlow(false)
    /** 聊天历史恢复中状态。 */
    val isLoadingChatHistory: StateFlow<Boolean> = _isLoadingChatHistory.asStateFlow()

    private var chatHistoryLoaded = false
    private var chatNeedsNewConversation = false
    /**
     * Captured before a history request and compared afterwards to detect a reset during the
     * request.
     */
    private var chatStateGeneration: Long = 0

    private var activeCloudContentLanguageTag: String? = null
    private var currentBeanContentLanguageTag: String? = null
    private var currentBeanDeviceId: String? = null
    private var desiredAccountLocaleSync: Pair<Long, String>? = null
    private var deviceListSyncError: String? = null
    private var lastChatHistoryRefreshAtMs = 0L
    private var lastCurrentBeanRefreshAtMs = 0L
    private var lastDeviceRefreshAtMs = 0L
    private val appliedDeviceRequestVersions = mutableMapOf<String, DeviceAppliedRequestVersions>()
    private val chatHistoryRefreshMutex = Mutex()
    private val expiredRuntimeStateDeviceIds = mutableSetOf<String>()
    private val deviceMembersRequestVersions = mutableMapOf<String, Long>()

}
