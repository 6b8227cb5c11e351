/*
 * Holds the Android app's shared state: the sign-in session, the user's bound coffee devices and
 * the current one, that device's bean, device members, and an agent chat with text and voice
 * turns. Each piece lives in a private MutableStateFlow and is exposed read-only, and every
 * network call goes through apiCall, which returns a Result and clears the session on an
 * unauthorized error. Before each suspend, the code snapshots what the result must still match:
 * the repository's session generation, chatStateGeneration for chat, per-device request versions
 * for members and runtime state, and device and language for the bean. A result that no longer
 * matches is dropped. Mutexes keep list refreshes, runtime refreshes, bean refreshes and the
 * writing of device state from interleaving. applyAuthResult turns a login on, and
 * clearInMemorySession resets every per-account value.
 */
package com.lorvilia.viewmodel

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.auth.AuthResult
import com.lorvilia.auth.AuthSessionRefresher
import com.lorvilia.auth.LoginMethod
import com.lorvilia.auth.LogoutCoordinator
import com.lorvilia.auth.ProviderAuthSessionRefresher
import com.lorvilia.auth.apple.AppleAuthProvider
import com.lorvilia.auth.google.GoogleAuthProvider
import com.lorvilia.auth.wechat.WechatAuthProvider
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceError
import com.lorvilia.model.DeviceMember
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.DeviceStatus
import com.lorvilia.model.UserPreferences
import com.lorvilia.model.UserProfile
import com.lorvilia.model.WorkingState
import com.lorvilia.network.ApiException
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.network.BrewCommandRef
import com.lorvilia.network.BrewFeedbackPayload
import com.lorvilia.network.BrewRequest
import com.lorvilia.network.ChatAudioPayload
import com.lorvilia.network.ChatHistory
import com.lorvilia.network.ChatTurnResponse
import com.lorvilia.network.CoffeeProfileResponse
import com.lorvilia.network.CommandStatusDto
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.network.SetDeviceBeanRequest
import com.lorvilia.network.VoiceResultUnconfirmedException
import com.lorvilia.network.userMessageOr
import com.lorvilia.voice.SpeechRecognitionLanguage
import com.lorvilia.voice.SpeechRecognitionLanguageStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * sessionRefresher defaults to null in the primary constructor; the (Application) constructor,
 * which the default view-model factory calls, supplies ProviderAuthSessionRefresher.
 */
class AppViewModel(
    application: Application,
    private val sessionRefresher: AuthSessionRefresher? = null,
) : AndroidViewModel(application) {
    constructor(application: Application) : this(
        application,
        ProviderAuthSessionRefresher(application),
    )

    /**
     * Every network call and every session-generation check in this class goes through this
     * repository. It is internal, so other code in the module shares the same instance.
     */
    internal val repository = LorviLiaRepository(application)
    /**
     * Read once, to seed _speechRecognitionLanguage, and written only by
     * setSpeechRecognitionLanguage.
     */
    private val speechRecognitionLanguageStore = SpeechRecognitionLanguageStore(application)
    private val logoutCoordinator = LogoutCoordinator()
    /**
     * Placeholder shown when no device is selected. Its blank id means "no device":
     * ensureVoiceInteractionReady rejects device delivery for it, and
     * refreshCurrentDeviceBeanLocked never finds it in the list, so it clears the bean instead of
     * loading one.
     */
    private val noCurrentDevice = Device(
        id = "",
        name = application.getString(R.string.device_none_selected),
        online = false,
    )

    // 当前设备状态
    private val _currentDevice = MutableStateFlow(noCurrentDevice)
    /**
     * Kept in step with _devices. Renames, runtime merges, readiness invalidation and readiness
     * expiry are each applied to both the list entry and this copy.
     */
    val currentDevice: StateFlow<Device> = _currentDevice.asStateFlow()

    // 设备列表
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()
    /**
     * Stays false until applyCloudDevices or addDevice runs, and goes back to false on logout.
     * This lets the UI tell an empty account apart from a list that has not loaded yet.
     */
    private val _hasResolvedDevices = MutableStateFlow(false)
    val hasResolvedDevices: StateFlow<Boolean> = _hasResolvedDevices.asStateFlow()

    // 当前设备的 bean 数据及其加载状态
    private val _currentDeviceBean = MutableStateFlow<DeviceBeanDto?>(null)
    val currentDeviceBean: StateFlow<DeviceBeanDto?> = _currentDeviceBean.asStateFlow()
    private val _isLoadingCurrentDeviceBean = MutableStateFlow(false)
    val isLoadingCurrentDeviceBean: StateFlow<Boolean> = _isLoadingCurrentDeviceBean.asStateFlow()
    /**
     * True once a bean response, which may be null, has been applied for the current device.
     * clearCurrentDeviceBean sets it back to false.
     */
    private val _hasResolvedCurrentDeviceBean = MutableStateFlow(false)
    val hasResolvedCurrentDeviceBean: StateFlow<Boolean> = _hasResolvedCurrentDeviceBean.asStateFlow()

    // 设备刷新状态
    private val _isLoadingDevices = MutableStateFlow(false)
    val isLoadingDevices: StateFlow<Boolean> = _isLoadingDevices.asStateFlow()
    /**
     * Keyed by device id. The entry is removed after an ownership transfer, a member revoke or an
     * unbind, so the next refresh fills it again.
     */
    private val _deviceMembers = MutableStateFlow<Map<String, List<DeviceMember>>>(emptyMap())
    val deviceMembers: StateFlow<Map<String, List<DeviceMember>>> =
        _deviceMembers.asStateFlow()
    /**
     * Holds the ids of devices whose member load is in flight. Only the newest request for a
     * device removes its id.
     */
    private val _isLoadingDeviceMembers = MutableStateFlow<Set<String>>(emptySet())
    val isLoadingDeviceMembers: StateFlow<Set<String>> = _isLoadingDeviceMembers.asStateFlow()
    /**
     * Holds the message from the latest failed member load for each device. A new request for that
     * device, or a success, removes it.
     */
    private val _deviceMembersErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val deviceMembersErrors: StateFlow<Map<String, String>> =
        _deviceMembersErrors.asStateFlow()
    private val _transferringOwnershipDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    val transferringOwnershipDeviceIds: StateFlow<Set<String>> =
        _transferringOwnershipDeviceIds.asStateFlow()
    /**
     * Keyed by the member's userDeviceId, not by the device id.
     */
    private val _revokingMemberIds = MutableStateFlow<Set<String>>(emptySet())
    val revokingMemberIds: StateFlow<Set<String>> = _revokingMemberIds.asStateFlow()
    private val _unbindingDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    val unbindingDeviceIds: StateFlow<Set<String>> = _unbindingDeviceIds.asStateFlow()

    // 用户主动刷新设备上下文的状态
    private val _isUserRefreshingDeviceContext = MutableStateFlow(false)
    val isUserRefreshingDeviceContext: StateFlow<Boolean> =
        _isUserRefreshingDeviceContext.asStateFlow()

    // 设备同步错误状态
    private val _deviceSyncError = MutableStateFlow<String?>(null)
    val deviceSyncError: StateFlow<String?> = _deviceSyncError.asStateFlow()
    /**
     * List-level sync message, set only after several failures in a row. updateDeviceSyncError
     * combines it with the readiness state and publishes the result to _deviceSyncError.
     */
    private var deviceListSyncError: String? = null

    // 全局错误状态
    private val _globalError = MutableStateFlow<DeviceError?>(null)
    /**
     * Written only by setError, and cleared on logout.
     */
    val globalError: StateFlow<DeviceError?> = _globalError.asStateFlow()

    // 用户偏好
    private val _userPreferences = MutableStateFlow(UserPreferences())
    val userPreferences: StateFlow<UserPreferences> = _userPreferences.asStateFlow()

    /**
     * Starts from the stored choice, so a restart keeps the language picked earlier.
     */
    internal val _speechRecognitionLanguage =
        MutableStateFlow(speechRecognitionLanguageStore.current())
    val speechRecognitionLanguage: StateFlow<SpeechRecognitionLanguage> =
        _speechRecognitionLanguage.asStateFlow()

    // 用户身份先取本地保存的资料，没有时使用空资料
    private val _userProfile = MutableStateFlow(repository.savedUserProfile() ?: UserProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()  // 当前用户身份

    // 登录状态
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()  // 用户是否已登录

    /**
     * Comes from storage at construction. refreshSavedSession falls back to the repository again
     * whenever this is null.
     */
    private val _loginMethod = MutableStateFlow(repository.savedLoginMethod())
    val loginMethod: StateFlow<LoginMethod?> = _loginMethod.asStateFlow()

    /**
     * In-memory copy of the saved token. applyAuthResult fills it, and clearInMemorySession
     * empties it. At startup it decides between CHECKING and UNAUTHENTICATED.
     */
    private val _accessToken = MutableStateFlow(repository.savedAccessToken())
    private val accessToken: StateFlow<String?> = _accessToken.asStateFlow()

    // 启动认证状态：有已保存的 token 时先进入校验中
    private val _startupAuthState = MutableStateFlow(
        if (_accessToken.value.isNullOrBlank()) {
            StartupAuthState.UNAUTHENTICATED
        } else {
            StartupAuthState.CHECKING
        },
    )
    val startupAuthState: StateFlow<StartupAuthState> =
        _startupAuthState.asStateFlow()

    // 待处理的语音轮次，仅保存在内存中
    private val _pendingVoiceTurn = MutableStateFlow<PendingVoiceTurn?>(null)
    /**
     * queueVoiceTurn replaces this value, and consumeVoiceTurn clears it only for a matching id.
     */
    val pendingVoiceTurn: StateFlow<PendingVoiceTurn?> = _pendingVoiceTurn.asStateFlow()

    // Agent 对话消息列表
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    // 当前云端对话 ID
    internal val _chatConversationId = MutableStateFlow<String?>(null)
    /**
     * Set only to a conversation that can still take new turns. renderRestoredChatHistory sets it
     * to null for a history that cannot be continued, even while that history stays on screen.
     */
    val chatConversationId: StateFlow<String?> = _chatConversationId.asStateFlow()

    // 是否有聊天请求正在进行
    private val _isChatSending = MutableStateFlow(false)
    val isChatSending: StateFlow<Boolean> = _isChatSending.asStateFlow()

    /**
     * True only while restoreLatestChatHistoryIfNeeded is waiting on its network request.
     */
    private val _isLoadingChatHistory = MutableStateFlow(false)
    val isLoadingChatHistory: StateFlow<Boolean> = _isLoadingChatHistory.asStateFlow()

    // 下一次发送是否需要创建新对话
    private var chatNeedsNewConversation = true

    // 设备刷新互斥锁
    private val deviceRefreshMutex = Mutex()
    /**
     * Lets runtime-state requests run one at a time, including the sequential ones from
     * refreshDeviceSelectorRuntimeStates.
     */
    private val deviceRuntimeRefreshMutex = Mutex()
    /**
     * Guards every write of list results, runtime state and readiness expiry. This way
     * appliedDeviceRequestVersions, _devices and _currentDevice change under a single writer.
     */
    private val deviceStateUpdateMutex = Mutex()
    // 最近一次刷新的时间（毫秒）
    private var lastDeviceRefreshAtMs = 0L
    /**
     * Zero means no bean has been applied since the last clear, so the next stale check always
     * refreshes.
     */
    private var lastCurrentBeanRefreshAtMs = 0L
    /**
     * Once true, an unforced restoreLatestChatHistoryIfNeeded returns at once. A language change
     * or a chat reset sets it back to false.
     */
    private var chatHistoryLoaded = false
    /**
     * Throttles forced history restores. Successful restores, reconciliations and resets all
     * update it.
     */
    private var lastChatHistoryRefreshAtMs = 0L
    private val chatHistoryRefreshMutex = Mutex()

    // 本地消息序号
    private var localChatMessageSeq = 0L
    /**
     * The conversation whose messages are on screen, even one that can no longer be continued.
     * renderRestoredChatHistory compares the server's id against it to choose between replacing
     * the last round and appending a new one.
     */
    internal var displayedChatConversationId: String? = null
    /**
     * resetChatState increments this. Every send, restore and reconciliation captures it first and
     * discards its results if it has changed since.
     */
    internal var chatStateGeneration = 0L

    private companion object {
        /**
         * With a threshold of 3, the first two failed list refreshes in a row stay silent and the
         * third shows the warning. Any successful apply resets the count.
         */
        const val DEVICE_SYNC_FAILURES_BEFORE_WARNING = 3
        /**
         * Caps the whole reconciliation. If history loads are slow enough that the 10 000 ms check
         * would end after 12 000 ms, reconciliation stops and returns false.
         */
        const val VOICE_RECONCILIATION_TIMEOUT_MS = 12_000L
        /**
         * Offsets are measured from the start of confirmation, not from the previous check, so a
         * slow load shortens the next wait.
         */
        val VOICE_RECONCILIATION_OFFSETS_MS = longArrayOf(0L, 2_000L, 5_000L, 10_000L)
    }

    /**
     * Reset to zero by clearDeviceSyncFailure after every applied list.
     */
    private var consecutiveDeviceSyncFailures = 0
    /**
     * The last language tag seen by onCloudContentLanguageChanged. It is null until the first call
     * and after logout.
     */
    private var activeCloudContentLanguageTag: String? = null
    /**
     * Together with currentBeanDeviceId, this records which device and language the shown bean was
     * fetched for. Stale checks and applyCloudDevices compare against these values.
     */
    private var currentBeanContentLanguageTag: String? = null
    private var currentBeanDeviceId: String? = null
    /**
     * Holds the session generation and language tag most recently requested for the account. Each
     * queued sync compares its own pair against this value.
     */
    private var desiredAccountLocaleSync: Pair<Long, String>? = null
    /**
     * One counter is shared by list refreshes and runtime refreshes, so the versions of both kinds
     * of request order against each other for the same device.
     */
    private val deviceStateRequestSequence = AtomicLong()
    /**
     * For each device, the DeviceAppliedRequestVersions value returned after the last applied list
     * or state request. The canApply checks read it before new data replaces what is shown.
     */
    private val appliedDeviceRequestVersions = linkedMapOf<String, DeviceAppliedRequestVersions>()
    private val currentBeanRefreshMutex = Mutex()
    private val accountLocaleSyncMutex = Mutex()
    /**
     * Devices whose readiness expireRuntimeReadinessIfNeeded has expired. While the current device
     * is in this set, deviceSyncError shows the retrying message. A later applied runtime state
     * removes the device.
     */
    private val expiredRuntimeStateDeviceIds = linkedSetOf<String>()
    /**
     * The latest request version per device for member loads. Only a result whose version still
     * matches here is applied.
     */
    private val deviceMembersRequestVersions = linkedMapOf<String, Long>()
    init {
        // 向仓库登记 token 刷新入口
        repository.setAccessTokenRefresher { force ->
            refreshSavedSession(force).isSuccess
        }
        // Validation runs only when a token was saved. It works through refreshDevices, so a
        // success both confirms the token and loads the device list. During CHECKING, isLoggedIn
        // stays false until the result arrives.
        if (_startupAuthState.value == StartupAuthState.CHECKING) {
            viewModelScope.launch {
                val authenticated = validateSavedSessionOnStartup()
                _isLoggedIn.value = authenticated
                _startupAuthState.value = if (authenticated) {
                    StartupAuthState.AUTHENTICATED
                } else {
                    StartupAuthState.UNAUTHENTICATED
                }
            }
        }
    }

    /**
     * Resolves strings through the application context, so messages follow the app's current
     * resources.
     */
    internal fun localizedText(
        @StringRes id: Int,
        vararg args: Any,
    ): String = getApplication<Application>().getString(id, *args)

    /** 应用登录结果，成功后刷新设备列表。 */
    fun onLoginSuccess(result: AuthResult) {
        // applyAuthResult rejects a result from an outdated session generation or one with a blank
        // token. In that case no state changes and no device refresh starts.
        if (!applyAuthResult(result)) return

        viewModelScope.launch {
            refreshDevices()
        }
    }

    /** 退出云端会话，并清除本地会话和第三方登录会话；云端或第三方退出失败只记录日志。 */
    suspend fun logout() {
        // Captured before the coordinator runs, so the provider sign-out uses the method in place
        // at logout even if the local session has been cleared by then.
        val method = _loginMethod.value
        logoutCoordinator.run(
            remoteLogout = logoutRemoteRef(repository),
            clearLocalSession = onLogoutRef(this),
            signOutProvider = { signOutProvider(method) },
            onRemoteFailure = { error ->
                Log.w("LorviLiaAuth", "云端退出登录失败，仍将清除本地会话", error)
            },
            onProviderFailure = { error ->
                Log.w("LorviLiaAuth", "第三方登录退出失败", error)
            },
        )
    }

    /** 本地清理登录态，不负责第三方厂商退出。 */
    fun onLogout() {
        // Unlike onAuthExpired, this clears the stored session unconditionally, whatever
        // generation is current.
        repository.clearSession()
        clearInMemorySession()
    }

    fun onAuthExpired(sessionGeneration: Long? = null) {
        // With a generation, the session is cleared only if the repository is still on that
        // generation, so a late unauthorized reply from an older session leaves a newer login
        // alone. Without one, only the in-memory state is reset.
        if (sessionGeneration != null && !repository.clearSessionIfGeneration(sessionGeneration)) {
            return
        }
        clearInMemorySession()
    }

    /**
     * Every per-account flow, cache and version map is reset so the next login starts with nothing
     * from this account. The startup state becomes UNAUTHENTICATED, not CHECKING.
     */
    private fun clearInMemorySession() {
        _isLoggedIn.value = false
        _startupAuthState.value = StartupAuthState.UNAUTHENTICATED
        _loginMethod.value = null
        _accessToken.value = null
        _userProfile.value = UserProfile()
        _devices.value = emptyList()
        _currentDevice.value = noCurrentDevice
        _hasResolvedDevices.value = false
        _isLoadingDevices.value = false
        _isUserRefreshingDeviceContext.value = false
        _globalError.value = null
        _deviceMembers.value = emptyMap()
        _isLoadingDeviceMembers.value = emptySet()
        _deviceMembersErrors.value = emptyMap()
        _transferringOwnershipDeviceIds.value = emptySet()
        _revokingMemberIds.value = emptySet()
        _unbindingDeviceIds.value = emptySet()
        deviceMembersRequestVersions.clear()
        _currentDeviceBean.value = null
        _isLoadingCurrentDeviceBean.value = false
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
        // A fresh provider object is created for each sign-out. A null method means nothing was
        // signed in through a provider.
        when (method) {
            null -> Unit
            LoginMethod.GOOGLE -> GoogleAuthProvider(getApplication()).signOut()
            LoginMethod.WECHAT -> WechatAuthProvider(getApplication()).signOut()
            LoginMethod.APPLE -> AppleAuthProvider().signOut()
        }
    }

    /**
     * Whether a voice turn may start: signed in, no chat send in flight and, when the turn may
     * carry device actions (includeDeviceDelivery), a current machine to deliver them to.
     */
    fun ensureVoiceInteractionReady(includeDeviceDelivery: Boolean): Boolean {
        if (!_isLoggedIn.value || _isChatSending.value) return false
        // For example, a signed-in user with no send in flight and only the placeholder device may
        // start a turn without device delivery, but not one with it.
        return !includeDeviceDelivery || _currentDevice.value.id.isNotBlank()
    }

    fun queueVoiceTurn(audio: ChatAudioPayload) {
        // The id is the current wall-clock millisecond count as text. A new turn replaces any turn
        // not yet consumed.
        _pendingVoiceTurn.value = PendingVoiceTurn(System.currentTimeMillis().toString(), audio)
    }

    fun consumeVoiceTurn(id: String) {
        // Clears only if the consumed turn is still the pending one, so a turn queued in the
        // meantime survives.
        if (_pendingVoiceTurn.value?.id == id) {
            _pendingVoiceTurn.value = null
        }
    }

    suspend fun restoreLatestChatHistoryIfNeeded(
        force: Boolean = false,
        minRefreshIntervalMs: Long = 1000L,
    ): Result<Unit> = chatHistoryRefreshMutex.withLock {
        // Every early exit reports success, so callers see a failure only when the history request
        // itself fails. After a failure chatHistoryLoaded stays false, and the next call tries
        // again.
        if (!force && chatHistoryLoaded) return@withLock Result.success(Unit)
        // While a send is in flight, it owns the message list, so a restore would race with it.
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
                // A null history, or one that cannot be continued, makes the next send create a
                // fresh conversation.
                chatNeedsNewConversation = history?.isContinueable != true
                chatHistoryLoaded = true
                lastChatHistoryRefreshAtMs = System.currentTimeMillis()
            }
        }
        _isLoadingChatHistory.value = false
        result.map { }
    }

    /**
     * ensureChatConversation returns this when the chat was reset during its work. Callers turn it
     * into a quiet success, because the reset has already cleared the screen.
     */
    private class ChatStateChangedException : Exception()
    /**
     * Rejects a second send while one is in flight. It then gets or creates a conversation, shows
     * the user message, and sends the turn. On an archived or expired conversation it retries once
     * in a new conversation. On success it appends the reply and may switch the current device.
     * Each generation check returns success without touching the screen, because a reset has
     * already replaced it.
     */
    suspend fun sendChatText(text: String): Result<Unit> {
        if (_isChatSending.value) {
            return Result.failure(IllegalStateException(localizedText(R.string.chat_previous_pending)))
        }
        val generation = chatStateGeneration
        /**
         * The id is created before any request, so a divider can later be inserted directly above
         * this message.
         */
        val userMessage = ChatMessage.Text(nextChatMessageId("user"), System.currentTimeMillis(), text, true)
        _isChatSending.value = true
        try {
            val previousConversationId = ensureChatConversation(expectedGeneration = generation).getOrElse { error ->
                if (error is ChatStateChangedException) return Result.success(Unit)
                return Result.failure(error)
            }
            if (chatStateGeneration != generation) return Result.success(Unit)
            // The user message appears only after a conversation is in hand, so a failure to
            // create one leaves nothing on screen.
            appendChatMessage(userMessage)
            var result = apiCall { repository.sendChatTurn(text, previousConversationId) }
            if (chatStateGeneration != generation) return Result.success(Unit)
            // The server closed the conversation: start a new one and retry the turn once.
            if (isClosedConversationError(result.exceptionOrNull())) {
                _chatConversationId.value = null
                chatNeedsNewConversation = true
                // Passing the user message id puts the new conversation's divider above that
                // message rather than at the end of the list.
                val replacementId = ensureChatConversation(userMessage.id, generation).getOrElse { error ->
                    if (error is ChatStateChangedException) return Result.success(Unit)
                    return Result.failure(error)
                }
                result = apiCall { repository.sendChatTurn(text, replacementId) }
            }
            if (chatStateGeneration != generation) return Result.success(Unit)
            result.onSuccess { response ->
                val conversationId = response.conversationId ?: _chatConversationId.value
                _chatConversationId.value = conversationId
                displayedChatConversationId = conversationId
                val reply = newAssistantTextMessage(response.displayText())
                // For example, previous "a" and response "b" add a divider above the user message.
                // A blank id on either side adds none. If the retry already placed a divider
                // there, insertConversationDividerBefore does not add a second one.
                if (isConversationReplacement(previousConversationId, conversationId)) {
                    insertConversationDividerBefore(userMessage.id)
                }
                appendChatMessage(reply)
                // The reply may name a device. If that device is not in the list,
                // syncResolvedCurrentDevice reloads the list instead.
                syncResolvedCurrentDevice(response.resolvedDeviceId)
                chatHistoryLoaded = true
            }
            return result.map { }
        } finally {
            // Only the send that set the flag may clear it. After a reset, resetChatState has
            // already cleared it, and a newer send may hold it now.
            if (chatStateGeneration == generation) {
                _isChatSending.value = false
            }
        }
    }

    /**
     * Follows the sendChatText pattern, with a placeholder bubble that streamed events rewrite.
     * The turn can end in three ways: a streamed payload is applied and the call succeeds; a
     * definite error puts a failure text in the placeholder; or an uncertain outcome is checked
     * against saved history. If history confirms the turn, the call succeeds; otherwise the
     * placeholder says the result is unconfirmed and a VoiceResultUnconfirmedException is
     * returned.
     */
    suspend fun sendChatAudio(audio: ChatAudioPayload): Result<Unit> {
        if (_isChatSending.value) {
            return Result.failure(IllegalStateException(localizedText(R.string.chat_previous_pending)))
        }

        val requestGeneration = chatStateGeneration
        // The placeholder first shows the "recognizing" text. The transcript, a failure text, or
        // the "confirming" text later replaces it in place.
        val placeholder = ChatMessage.Text(
            id = nextChatMessageId("voice"),
            timestamp = System.currentTimeMillis(),
            text = localizedText(R.string.chat_recognizing_voice),
            isUser = true
        )
        val placeholderId = placeholder.id
        _isChatSending.value = true
        try {
            val conversationResult = ensureChatConversation(expectedGeneration = requestGeneration)
            conversationResult.exceptionOrNull()?.let { error ->
                return if (error is ChatStateChangedException) Result.success(Unit) else Result.failure(error)
            }
            val previousConversationId = conversationResult.getOrThrow()
            if (chatStateGeneration != requestGeneration) return Result.success(Unit)
            // The conversation and the baseline that an uncertain outcome is reconciled against;
            // the streamed events move them when the server opens another conversation.
            val trackedConversationId = Ref.ObjectRef<String>().apply { element = previousConversationId }
            val expectedMessages = Ref.ObjectRef<List<PersistedChatMessageSignature>>().apply {
                element = displayedChatMessageSignatures(_chatMessages.value)
            }
            // Reconciliation checks against this session generation, so a logout or new login
            // while it polls stops it with false.
            val expectedStateGeneration = repository.currentSessionGeneration()
            // Ids shown on screen by this turn: the placeholder and every streamed reply. History
            // reconciliation drops them before it renders the saved turn.
            val displayedMessageIds = mutableSetOf(placeholderId)
            appendChatMessage(placeholder)

            // Both flags are written by the streamed turn and by the fallback below. The terminal
            // flag keeps the final reply from being appended twice.
            val assistantMessageReceived = Ref.BooleanRef()
            val terminalAssistantReceived = Ref.BooleanRef()

            // The turn goes out on the streamed endpoint with the chosen speech-recognition
            // language; each event updates the chat as it arrives.
            suspend fun streamAudioTurn(activeConversationId: String): Result<ChatTurnResponse> = apiCall {
                this.sendAudioTurn(
                    audio = audio,
                    conversationId = activeConversationId,
                    chatGeneration = requestGeneration,
                    userMessageId = placeholderId,
                    reconciliationConversationId = trackedConversationId,
                    reconciliationBaseline = expectedMessages,
                    assistantMessageReceived = assistantMessageReceived,
                    terminalAssistantReceived = terminalAssistantReceived,
                    localVoiceMessageIds = displayedMessageIds,
                )
            }

            var response = streamAudioTurn(previousConversationId)
            if (chatStateGeneration != requestGeneration) {
                return Result.success(Unit)
            }
            if (isClosedConversationError(response.exceptionOrNull())) {
                _chatConversationId.value = null
                chatNeedsNewConversation = true
                // The retry streams a brand-new turn, so no reply from the failed attempt counts
                // any more.
                assistantMessageReceived.element = false
                terminalAssistantReceived.element = false
                val replacementConversationResult = ensureChatConversation(
                    beforeMessageId = placeholderId,
                    expectedGeneration = requestGeneration
                )
                replacementConversationResult.exceptionOrNull()?.let { error ->
                    return if (error is ChatStateChangedException) {
                        Result.success(Unit)
                    } else {
                        Result.failure(error)
                    }
                }
                val replacementConversationId = replacementConversationResult.getOrThrow()
                trackedConversationId.element = replacementConversationId
                // A new conversation has no earlier saved messages, so reconciliation compares
                // against an empty baseline.
                expectedMessages.element = emptyList()
                response = streamAudioTurn(replacementConversationId)
            }
            if (chatStateGeneration != requestGeneration) {
                return Result.success(Unit)
            }
            response.getOrNull()?.let { payload ->
                val resolvedConversationId = payload.conversationId ?: _chatConversationId.value
                if (isConversationReplacement(previousConversationId, resolvedConversationId)) {
                    // The voice turn belongs to the new conversation, so the divider goes above it.
                    insertConversationDividerBefore(placeholderId)
                }
                _chatConversationId.value = resolvedConversationId
                displayedChatConversationId = resolvedConversationId
                syncResolvedCurrentDevice(payload.resolvedDeviceId)
                // A transcribed or error event has already replaced the placeholder's text.
                var hasTranscript = _chatMessages.value.any { it.id == placeholderId && it != placeholder }
                payload.transcribedText?.takeIf { it.isNotBlank() }?.let { text ->
                    hasTranscript = true
                    replaceChatTextMessage(placeholderId, text, isUser = true)
                }
                // The reply is appended only if no streamed event has already shown it.
                payload.reply?.takeIf { it.isNotBlank() && !terminalAssistantReceived.element }?.let { reply ->
                    assistantMessageReceived.element = true
                    terminalAssistantReceived.element = true
                    displayedMessageIds += appendAssistantText(reply)
                } ?: run {
                    // When no transcript or reply appeared at all, the placeholder becomes a
                    // failure text saying no speech was recognized.
                    if (!hasTranscript && !assistantMessageReceived.element) {
                        replaceChatTextMessage(
                            placeholderId,
                            localizedText(
                                R.string.chat_voice_failed,
                                localizedText(R.string.chat_voice_no_transcript)
                            ),
                            isUser = true
                        )
                    }
                }
                chatHistoryLoaded = true
                return Result.success(Unit)
            }
            val actualError = response.exceptionOrNull()
                ?: IllegalStateException(localizedText(R.string.chat_voice_send_error))
            // Errors that isUncertainVoiceOutcome does not flag are treated as definite, so there
            // is no history polling and the failure is shown at once.
            if (!isUncertainVoiceOutcome(actualError)) {
                replaceChatTextMessage(
                    placeholderId,
                    localizedText(
                        R.string.chat_voice_failed,
                        userFacingMessage(actualError, localizedText(R.string.chat_voice_send_error))
                    ),
                    isUser = true
                )
                return Result.failure(actualError)
            }
            // Uses the conversation and baseline as they stand after any streamed changes and
            // after the retry.
            val reconciled = reconcileUncertainVoiceTurn(
                userMessageId = placeholderId,
                baselineConversationId = trackedConversationId.element,
                baselineMessages = expectedMessages.element,
                sessionGeneration = expectedStateGeneration,
                chatGeneration = requestGeneration,
                localMessageIds = displayedMessageIds
            )
            if (reconciled) return Result.success(Unit)
            // A reset during reconciliation has already cleared the screen, so the unconfirmed
            // message is not written into the new chat.
            if (chatStateGeneration != requestGeneration) {
                return Result.success(Unit)
            }
            val message = localizedText(R.string.chat_voice_result_unconfirmed)
            replaceChatTextMessage(placeholderId, message, isUser = true)
            return Result.failure(VoiceResultUnconfirmedException(message))
        } finally {
            if (chatStateGeneration == requestGeneration) {
                _isChatSending.value = false
            }
        }
    }

    suspend fun bindDevice(pairCode: String): Result<Device> {
        // A response without a device id falls back to the pair code as the id. If the follow-up
        // list refresh fails, the bind still succeeds with the locally built device.
        val result = apiCall { repository.bindDevice(pairCode).let { resp ->
            val localDevice = Device(
                id = resp.deviceId ?: pairCode,
                name = resp.deviceName ?: localizedText(R.string.device_default_name, pairCode),
                deviceCode = pairCode,
                online = true,
                working = WorkingState.IDLE
            )
            // 绑定后立即刷新设备列表，优先使用服务端返回的同 id 设备
            val devices = refreshDevices().getOrNull()
            devices?.firstOrNull { it.id == localDevice.id } ?: localDevice
        }
        }
        if (result.isSuccess) {
            val device = result.getOrThrow()
            // The device is added only when the refreshed list does not already hold it, for
            // example after a failed refresh.
            if (_devices.value.none { it.id == device.id }) {
                addDevice(device)
            }
            // Launches the cloud selection in the background. The returned Result does not wait
            // for it.
            setCurrentDevice(device.id)
        }
        return result
    }

    suspend fun renameDeviceOnCloud(deviceId: String, newName: String): Result<Unit> {
        // On success, the name changes locally first so the UI updates at once. The full list
        // refresh that follows does not affect the returned Result.
        val result = apiCall { repository.renameDevice(deviceId, newName) }
        if (result.isSuccess) {
            renameDeviceLocally(deviceId, newName)
            refreshDevices()
        }
        return result
    }

    /**
     * The cloud rename, answered with the renamed device as the list now holds it (or, for a
     * device the list lacks, the id with its new name).
     */
    suspend fun renameDevice(deviceId: String, newName: String): Result<Device> =
        renameDeviceOnCloud(deviceId, newName).map {
            // Looked up after renameDeviceOnCloud's list refresh, so this is the server's copy
            // when the list holds the device.
            _devices.value.firstOrNull { it.id == deviceId } ?: Device(id = deviceId, name = newName)
        }

    suspend fun startBrew(deviceId: String, request: BrewRequest): Result<BrewCommandRef> =
        apiCall { repository.brewDevice(deviceId, request) }

    suspend fun resetRecipeToBaseline(deviceId: String, recipeKey: String): Result<Unit> =
        apiCall { repository.resetRecipeToBaseline(deviceId, recipeKey) }

    /**
     * waitMs and afterProgressEventId are passed to the repository unchanged. The call returns
     * whatever command status it reports.
     */
    suspend fun pollCommand(
        msgId: String,
        waitMs: Int = 3000,
        afterProgressEventId: String? = null
    ): Result<CommandStatusDto> =
        apiCall {
            repository.getCommand(
                msgId,
                waitMs = waitMs,
                afterProgressEventId = afterProgressEventId
            )
        }

    suspend fun stopDevice(deviceId: String): Result<Unit> = apiCall { repository.stopDevice(deviceId) }

    /**
     * Applies invalidatedForPhysicalCommand to the list entry and to the current device, so both
     * copies agree.
     */
    fun invalidateDeviceReadiness(deviceId: String) {
        val transform: (Device) -> Device = { device ->
            if (device.id == deviceId) {
                device.invalidatedForPhysicalCommand()
            } else {
                device
            }
        }
        _devices.update { current -> current.map(transform) }
        if (_currentDevice.value.id == deviceId) {
            _currentDevice.update { it.invalidatedForPhysicalCommand() }
        }
    }


    suspend fun searchBeanCatalog(
        query: String? = null,
        barcode: String? = null,
        limit: Int = 20
    ): Result<List<BeanCatalogDto>> =
        apiCall { repository.searchBeanCatalog(query = query, barcode = barcode, limit = limit) }

    suspend fun getDeviceBean(deviceId: String): Result<DeviceBeanDto?> = apiCall { repository.getDeviceBean(deviceId) }

    suspend fun setDeviceBean(deviceId: String, request: SetDeviceBeanRequest): Result<DeviceBeanDto> {
        // The language and session are captured before the request. The bean is shown only if both
        // are unchanged when it returns and the device is still the current one.
        val responseLanguageTag = AppLocaleManager.currentRequestLanguageTag()
        val responseSessionGeneration = repository.currentSessionGeneration()
        return apiCall {
            repository.setDeviceBean(deviceId, request)
        }.onSuccess { bean ->
            // Apply only if session, device and language are still the ones the request was made for.
            if (shouldApplyCurrentBeanResponse(
                    requestedSessionGeneration = responseSessionGeneration,
                    requestedDeviceId = deviceId,
                    requestedLanguageTag = responseLanguageTag,
                    currentSessionGeneration = repository.currentSessionGeneration(),
                    currentDeviceId = _currentDevice.value.id,
                    currentLanguageTag = AppLocaleManager.currentRequestLanguageTag()
                )
            ) {
                _currentDeviceBean.value = bean
                _hasResolvedCurrentDeviceBean.value = true
                currentBeanDeviceId = deviceId
                currentBeanContentLanguageTag = responseLanguageTag
                lastCurrentBeanRefreshAtMs = System.currentTimeMillis()
            }
        }
    }

    suspend fun listRecentBrews(deviceId: String, limit: Int = 10): Result<List<RecentBrewDto>> = apiCall { repository.listRecentBrews(deviceId = deviceId, limit = limit) }

    suspend fun getCoffeeProfile(): Result<CoffeeProfileResponse> =
        apiCall { repository.getCoffeeProfile() }

    /**
     * Examples: an unchanged tag does nothing. The first tag, from null to "en", only schedules
     * the account sync. A later change from "en" to "fr" also clears the bean, marks chat history
     * as not loaded so the next restore fetches it again, and reloads the bean.
     */
    fun onCloudContentLanguageChanged(
        languageTag: String = AppLocaleManager.currentRequestLanguageTag()
    ) {
        val previousLanguageTag = activeCloudContentLanguageTag
        if (previousLanguageTag == languageTag) return
        activeCloudContentLanguageTag = languageTag
        scheduleAccountLocaleSync(languageTag)
        // The first language set needs no reload of language-dependent content.
        if (previousLanguageTag == null) return
        clearCurrentDeviceBean()
        chatHistoryLoaded = false
        lastChatHistoryRefreshAtMs = 0L
        viewModelScope.launch {
            refreshCurrentDeviceBean()
        }
    }

    fun setSpeechRecognitionLanguage(language: SpeechRecognitionLanguage) {
        // An unchanged language is ignored. Otherwise the store is written before the flow, so
        // observers never see a value that has not been saved.
        if (_speechRecognitionLanguage.value == language) return
        speechRecognitionLanguageStore.set(language)
        _speechRecognitionLanguage.value = language
    }

    // Only the most recently requested locale is sent, and only while its session is still current.
    private fun scheduleAccountLocaleSync(languageTag: String) {
        // Both the session and the tag identify the request, so a sync queued under one login
        // cannot run under the next.
        val target = repository.currentSessionGeneration() to languageTag
        desiredAccountLocaleSync = target
        viewModelScope.launch {
            accountLocaleSyncMutex.withLock {
                // For example, tags "en" then "fr" set in quick succession: the "en" coroutine
                // finds the desired pair replaced and returns, so only "fr" reaches the server.
                if (desiredAccountLocaleSync != target) return@withLock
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

    suspend fun getLatestBrew(deviceId: String): Result<RecentBrewDto?> =
        apiCall { repository.getLatestBrew(deviceId) }

    suspend fun submitBrewFeedback(
        brewId: String,
        payload: BrewFeedbackPayload,
        feedbackComment: String? = null
    ): Result<String?> =
        apiCall { repository.submitBrewFeedback(brewId, payload, feedbackComment) }

    /**
     * 异步刷新设备列表（回调形式）
     *
     * @param onComplete 刷新完成回调（成功/失败结果）
     */
    fun refreshDevicesAsync(onComplete: (Result<List<Device>>) -> Unit = {}) {
        // Sets the flag before the coroutine starts, so the UI shows loading immediately.
        // refreshDevicesLocked clears it when the request ends.
        _isLoadingDevices.value = true
        viewModelScope.launch {
            val result = refreshDevices()
            onComplete(result)
        }
    }

    /**
     * 刷新设备成员列表
     *
     * 版本控制设计：
     * - 每个设备ID分配递增版本号
     * - 同一设备的新请求发出后，旧请求结果被忽略
     * - 避免竞态条件：慢速旧请求覆盖新请求结果
     *
     * @param deviceId 设备ID
     * @param onComplete 完成回调（成功/失败结果）
     */
    fun refreshDeviceMembers(
        deviceId: String,
        onComplete: (Result<List<DeviceMember>>) -> Unit = {}
    ) {
        if (deviceId.isBlank()) {
            onComplete(
                Result.failure(
                    IllegalArgumentException(
                        localizedText(
                            R.string.device_invalid_info
                        )
                    )
                )
            )
            return
        }

        // 递增请求版本号
        val requestVersion = (deviceMembersRequestVersions[deviceId] ?: 0L) + 1L
        deviceMembersRequestVersions[deviceId] = requestVersion
        val session = repository.currentSessionGeneration()
        // The loading mark and the old error change at request time, before the coroutine runs.
        _isLoadingDeviceMembers.update { it + deviceId }
        _deviceMembersErrors.update { it - deviceId }

        viewModelScope.launch {
            // Checked before the network call too, so a logout or newer request between launch and
            // dispatch skips the request entirely.
            if (!isRefreshRequestCurrent(session, deviceId, requestVersion)) return@launch

            val result = apiCall { listDeviceMembersOnCloud(deviceId) }
            result.onSuccess { members ->
                if (isRefreshRequestCurrent(session, deviceId, requestVersion)) {
                    _deviceMembers.update { it + (deviceId to members) }
                    _deviceMembersErrors.update { it - deviceId }
                }
            }.onFailure { error ->
                if (isRefreshRequestCurrent(session, deviceId, requestVersion)) {
                    _deviceMembersErrors.update {
                        it + (deviceId to error.userMessageOr(localizedText(R.string.device_members_load_failed)))
                    }
                }
            }
            // Only the current request clears the loading mark and calls onComplete. A superseded
            // request never calls its callback.
            if (isRefreshRequestCurrent(session, deviceId, requestVersion)) {
                _isLoadingDeviceMembers.update { it - deviceId }
                onComplete(result)
            }
        }
    }

    private fun isRefreshRequestCurrent(
        sessionGeneration: Long,
        deviceId: String,
        requestVersion: Long
    ): Boolean {
        // Both checks must pass: the session is unchanged, and no newer member request exists for
        // this device.
        return repository.isSessionGenerationCurrent(sessionGeneration) &&
            deviceMembersRequestVersions[deviceId] == requestVersion
    }

    /**
     * 转移设备所有权
     *
     * 成功后的操作：
     * 1. 清空设备成员缓存
     * 2. 重新刷新设备列表
     * 3. 重新刷新设备成员列表
     *
     * @param deviceId 设备ID
     * @param targetUserDeviceId 目标用户的设备ID
     * @param onComplete 完成回调（成功/失败结果）
     */
    fun transferDeviceOwnership(
        deviceId: String,
        targetUserDeviceId: String,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        if (deviceId.isBlank() || targetUserDeviceId.isBlank()) {
            onComplete(
                Result.failure(
                    IllegalArgumentException(
                        localizedText(
                            R.string.device_choose_new_owner_error
                        )
                    )
                )
            )
            return
        }

        viewModelScope.launch {
            // The flag is set inside the coroutine and cleared after the call, whatever the
            // outcome.
            _transferringOwnershipDeviceIds.update { it + deviceId }

            val result = apiCall {
                transferDeviceOwnershipOnCloud(deviceId, targetUserDeviceId)
            }

            result.onSuccess {
                // 转移成功，清空并重新刷新数据
                _deviceMembers.update { it - deviceId }
                _deviceMembersErrors.update { it - deviceId }
                // The list refresh is awaited, but refreshDeviceMembers only launches its reload.
                // onComplete can therefore run before the new members arrive.
                refreshDevices()
                refreshDeviceMembers(deviceId)
            }

            _transferringOwnershipDeviceIds.update { it - deviceId }
            onComplete(result)
        }
    }

    fun revokeDeviceMember(
        deviceId: String,
        userDeviceId: String,
        onComplete: (Result<Unit>) -> Unit
    ) {
        if (deviceId.isBlank() || userDeviceId.isBlank()) {
            onComplete(Result.failure(IllegalArgumentException(
                localizedText(R.string.device_invalid_member))))
            return
        }
        // Ownership is judged from the cached device list, and revocability from the cached member
        // list. When members have not loaded, the request is rejected with the regular-member
        // message.
        if (_devices.value.firstOrNull { it.id == deviceId }?.role?.isOwner != true) {
            onComplete(Result.failure(IllegalStateException(
                localizedText(R.string.device_owner_only_remove))))
            return
        }
        val member = _deviceMembers.value[deviceId]?.firstOrNull {
            it.userDeviceId == userDeviceId
        }
        if (member?.isRevocableByOwner != true) {
            onComplete(Result.failure(IllegalArgumentException(
                localizedText(R.string.device_regular_member_only_remove))))
            return
        }
        val sessionGeneration = repository.currentSessionGeneration()
        viewModelScope.launch {
            // A logout between this call and the coroutine start skips the request.
            val requestAllowed = repository.isSessionGenerationCurrent(sessionGeneration)
            if (!requestAllowed) return@launch
            _revokingMemberIds.update { it + userDeviceId }
            val result = apiCall {
                revokeDeviceMemberOnCloud(deviceId, userDeviceId)
            }
            val stillCurrent = repository.isSessionGenerationCurrent(sessionGeneration)
            // After a session change, the method returns without clearing the revoking mark or
            // calling onComplete. clearInMemorySession has already emptied that set.
            if (!stillCurrent) return@launch
            if (result.isSuccess) {
                _deviceMembers.update { it - deviceId }
                _deviceMembersErrors.update { it - deviceId }
                refreshDevices()
                val refreshedCurrent = repository.isSessionGenerationCurrent(sessionGeneration)
                // A session change during the list refresh stops the member reload, the clearing
                // of the mark and the callback.
                if (!refreshedCurrent) return@launch
                refreshDeviceMembers(deviceId)
            }
            _revokingMemberIds.update { it - userDeviceId }
            onComplete(result)
        }
    }

    fun unbindDevice(
        deviceId: String,
        replacementDeviceId: String? = null,
        transferOwnerToUserDeviceId: String? = null,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        if (deviceId.isBlank()) {
            onComplete(Result.failure(IllegalArgumentException(
                localizedText(R.string.device_invalid_info))))
            return
        }

        viewModelScope.launch {
            _unbindingDeviceIds.update { it + deviceId }
            val result: Result<Unit> = apiCall {
                unbindDeviceOnCloud(
                    deviceId = deviceId,
                    replacementDeviceId = replacementDeviceId,
                    transferOwnerToUserDeviceId = transferOwnerToUserDeviceId
                )
            }.let { apiResult ->
                val unbindResult = apiResult.getOrElse { return@let Result.failure<Unit>(it) }
                _deviceMembers.update { it - deviceId }
                _deviceMembersErrors.update { it - deviceId }
                // Once the unbind succeeded, a failed list refresh is still reported as a failure,
                // with a message saying the device was unbound.
                if (refreshDevices().isFailure) {
                    return@let Result.failure<Unit>(IllegalStateException(
                        localizedText(R.string.device_unbound_refresh_failed)
                    ))
                }
                // The server's chosen successor becomes current. Passing refreshBean false avoids
                // starting a second bean refresh, since refreshCurrentDeviceBean runs just below.
                val successorDeviceId = unbindResult.currentDeviceId
                if (!successorDeviceId.isNullOrBlank()) {
                    applyResolvedCurrentDevice(successorDeviceId, refreshBean = false)
                } else {
                    // Without a successor, no device is current and the bean is dropped.
                    clearCurrentDevice()
                }
                // The bean refresh outcome does not affect the unbind result.
                refreshCurrentDeviceBean()
                Result.success(Unit)
            }
            _unbindingDeviceIds.update { it - deviceId }
            onComplete(result)
        }
    }

    fun refreshUnbindContext(deviceId: String) {
        // The list refresh runs in its own coroutine. The member refresh follows its own
        // versioning and does not wait for the list.
        refreshDevicesAsync()
        refreshDeviceMembers(deviceId)
    }

    suspend fun refreshVisibleDeviceContext(
        refreshBeanStatus: Boolean,
        minAgeMs: Long = 2000L,
        minBeanAgeMs: Long = 30000L
    ): Result<List<Device>> {
        // Each step is skipped while its data is fresh: the list for minAgeMs, the bean for
        // minBeanAgeMs. Only a list failure ends the call early. A failed runtime read expires
        // readiness instead of failing the call.
        val deviceResult = refreshDevicesIfStale(minAgeMs)
        if (deviceResult.isFailure) return deviceResult
        currentDeviceForRuntimeRefresh(force = false)?.let { device ->
            refreshDeviceRuntimeState(device.id).onFailure {
                expireRuntimeReadinessIfNeeded(device.id)
            }
        }
        if (!refreshBeanStatus) return deviceResult
        refreshCurrentDeviceBeanIfStale(minBeanAgeMs)
        return deviceResult
    }

    suspend fun forceRefreshDeviceContext(
        refreshBeanStatus: Boolean = false,
    ): Result<List<Device>> {
        // Same order as refreshVisibleDeviceContext, but the list is always fetched and the
        // runtime check runs with force true.
        val deviceResult = refreshDevices()
        if (deviceResult.isFailure) return deviceResult
        currentDeviceForRuntimeRefresh(force = true)?.let { device ->
            val runtimeResult = refreshDeviceRuntimeState(device.id)
            if (runtimeResult.isFailure) expireRuntimeReadinessIfNeeded(device.id)
        }
        if (refreshBeanStatus) refreshCurrentDeviceBean()
        return deviceResult
    }

    suspend fun refreshDeviceSelectorRuntimeStates() {
        val currentDeviceId = _currentDevice.value.id
        // Refreshes one device at a time, so each request completes before the next is sent.
        _devices.value
            .filter { it.shouldRefreshForSelector(currentDeviceId, SystemClock.elapsedRealtime()) }
            .map { it.id }
            .forEach { deviceId ->
                // The device list may have changed while earlier refreshes were suspended.
                val device = _devices.value.firstOrNull { it.id == deviceId } ?: return@forEach
                // Rechecked because an earlier refresh in this loop may have updated this device
                // while the loop was suspended.
                if (!device.shouldRefreshRuntimeState(false, SystemClock.elapsedRealtime())) return@forEach
                val result = refreshDeviceRuntimeState(deviceId)
                if (result.isFailure) expireRuntimeReadinessIfNeeded(deviceId)
            }
    }

    private fun currentDeviceForRuntimeRefresh(force: Boolean): Device? {
        val device = _currentDevice.value
        // Returns null when the device reports that no runtime refresh is needed at this moment.
        if (!device.shouldRefreshRuntimeState(force, SystemClock.elapsedRealtime())) return null
        return device
    }

    suspend fun refreshDeviceContextFromUser(
        refreshBeanStatus: Boolean,
    ): Result<List<Device>> {
        // The finally resets the flag even when the refresh fails or is cancelled.
        _isUserRefreshingDeviceContext.value = true
        return try {
            forceRefreshDeviceContext(refreshBeanStatus)
        } finally {
            _isUserRefreshingDeviceContext.value = false
        }
    }

    suspend fun refreshDevicesIfStale(minAgeMs: Long): Result<List<Device>> {
        return deviceRefreshMutex.withLock {
            // A negative age (clock moved backwards) counts as stale.
            val ageMs = System.currentTimeMillis() - lastDeviceRefreshAtMs
            // For example, with minAgeMs 2000, a list applied 1500 ms ago is returned from memory
            // and one applied 2500 ms ago is fetched again. A value of 0 for lastDeviceRefreshAtMs
            // always gives a large age.
            if (ageMs in 0 until minAgeMs) Result.success(_devices.value)
            else refreshDevicesLocked()
        }
    }

    suspend fun refreshDevices(): Result<List<Device>> {
        return deviceRefreshMutex.withLock {
            // Always fetches, but still waits behind any list refresh in progress.
            refreshDevicesLocked()
        }
    }

// Keeps the device list and the current device's bean in sync with the server.
    private suspend fun refreshDevicesLocked(): Result<List<Device>> {
        // If the session changes while the list is loading, nothing is applied, but the caller
        // still receives the fetched list as a success.
        val targetSessionGeneration = repository.currentSessionGeneration()
        // A version from the shared sequence, so a runtime request started after this list gets a
        // higher number.
        val requestVersion = deviceStateRequestSequence.incrementAndGet()
        _isLoadingDevices.value = true
        try {
            val result = apiCall {
                val cloudDevices = repository.listDevices()
                // Applied under the state mutex, so the list merge never interleaves with a
                // runtime-state merge for the same device.
                deviceStateUpdateMutex.withLock {
        if (!repository.isSessionGenerationCurrent(targetSessionGeneration)) {
                        return@withLock
                    }
                    applyCloudDevices(cloudDevices, requestVersion)
                    clearDeviceSyncFailure()
                    lastDeviceRefreshAtMs = System.currentTimeMillis()
                }
                cloudDevices
            }
            result.exceptionOrNull()?.let { error ->
                if (repository.isSessionGenerationCurrent(targetSessionGeneration)) {
                    // Failures count toward the warning only within the session that made the
                    // request.
                    recordDeviceSyncFailure(error)
                }
            }
            return result
        } finally {
            // After a session change, clearInMemorySession has already reset the loading flag.
            if (repository.isSessionGenerationCurrent(targetSessionGeneration)) {
                _isLoadingDevices.value = false
            }
        }
    }

    suspend fun refreshCurrentDeviceBeanIfStale(minAgeMs: Long): Result<DeviceBeanDto?> =
        currentBeanRefreshMutex.withLock {
            val targetDeviceId = _currentDevice.value.id
            val targetLanguageTag = AppLocaleManager.currentRequestLanguageTag()
            val ageMs = System.currentTimeMillis() - lastCurrentBeanRefreshAtMs
            // For example, with minAgeMs 30000, a bean for the same device and language fetched 10
            // s ago is returned from memory. A different device, a new language or a cleared
            // timestamp refetches it.
            if (
                currentBeanDeviceId == targetDeviceId &&
                currentBeanContentLanguageTag == targetLanguageTag &&
                ageMs in 0 until minAgeMs
            ) {
                return@withLock Result.success(_currentDeviceBean.value)
            }
            refreshCurrentDeviceBeanLocked(targetDeviceId)
        }

    suspend fun refreshCurrentDeviceBean(): Result<DeviceBeanDto?> =
        currentBeanRefreshMutex.withLock {
            // The device is read under the mutex, so the bean requested matches the current device
            // at the moment this refresh starts.
            val targetDeviceId = _currentDevice.value.id
            refreshCurrentDeviceBeanLocked(targetDeviceId)
        }

    private suspend fun refreshCurrentDeviceBeanLocked(
            targetDeviceId: String
    ): Result<DeviceBeanDto?> {
        // A device missing from the list, including the placeholder, gets no request. The bean is
        // cleared and the call succeeds with null.
        val isKnownDevice = _devices.value.any { it.id == targetDeviceId }
        if (!isKnownDevice) {
            clearCurrentDeviceBean()
            return Result.success(null)
        }
        val targetLanguageTag = AppLocaleManager.currentRequestLanguageTag()
        val targetSessionGeneration = repository.currentSessionGeneration()
        // The session and language are captured before the request. The bean is applied only if
        // session, device and language all still match, but it is returned to the caller either
        // way.
        val response =
                apiCall {
                            _isLoadingCurrentDeviceBean.value = true
                            val bean = repository.getDeviceBean(targetDeviceId)
                            if (
                                    shouldApplyCurrentBeanResponse(
                                            targetSessionGeneration,
                                            targetDeviceId,
                                            targetLanguageTag,
                                            repository.currentSessionGeneration(),
                                            _currentDevice.value.id,
                                            AppLocaleManager.currentRequestLanguageTag(),
                                    )
                            ) {
                                _currentDeviceBean.value = bean
                                _hasResolvedCurrentDeviceBean.value = true
                                currentBeanDeviceId = targetDeviceId
                                currentBeanContentLanguageTag = targetLanguageTag
                                lastCurrentBeanRefreshAtMs = System.currentTimeMillis()
                            }
                            bean
                        }
                        .also {
                            // Clear loading whether the request succeeded or failed
                            _isLoadingCurrentDeviceBean.value = false
                        }
        return response
    }

    fun setCurrentDevice(deviceId: String, onComplete: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            // Local state changes only after the cloud accepts the selection. If the device is
            // missing from the local list, the forced refresh's applyCloudDevices still takes the
            // server's choice.
            apiCall {
                setCurrentDeviceOnCloud(deviceId)
            }.onSuccess {
                applyResolvedCurrentDevice(deviceId, refreshBean = false)
                forceRefreshDeviceContext(refreshBeanStatus = true)
                // Reports success once the cloud call succeeds, whatever the outcome of the
                // context refresh.
                onComplete(Result.success(Unit))
            }.onFailure {
                onComplete(Result.failure(it))
            }
        }
    }

    private fun renameDeviceLocally(deviceId: String, newName: String) {
        // The current device is renamed separately, since it is its own copy.
        _devices.update { devices ->
            devices.map { if (it.id == deviceId) it.copy(name = newName) else it }
        }
        if (_currentDevice.value.id == deviceId) {
            _currentDevice.update { current -> current.copy(name = newName) }
        }
    }

    /** Replaces the listed device with the same id; the list keeps its order. */
    fun updateDevice(device: Device) {
        // Only the list changes. _currentDevice keeps its own copy until something else sets it.
        _devices.update { devices ->
            devices.map { if (it.id == device.id) device else it }
        }
    }

    /** Shows the given device as current, without a cloud call. */
    fun setCurrentDevice(device: Device) {
        // The list's isCurrent flags and the shown bean are left as they are.
        _currentDevice.value = device
    }

    fun addDevice(device: Device) {
        // Appends without checking for duplicates. bindDevice checks before calling.
        _devices.update { it + device }
        _hasResolvedDevices.value = true
    }

    fun removeDevice(deviceId: String) {
        _devices.update { devices -> devices.filterNot { it.id == deviceId } }
        expiredRuntimeStateDeviceIds.remove(deviceId)
        if (_currentDevice.value.id == deviceId) {
            // The first remaining device, or the placeholder when none is left, becomes current.
            // The shown bean is not cleared here.
            _currentDevice.value = _devices.value.firstOrNull() ?: noCurrentDevice
        }
        updateDeviceSyncError()
    }

    fun setError(error: DeviceError?) {
        _globalError.value = error
    }

    fun getDeviceStatus(deviceId: String): DeviceStatus {
        // An unknown id gives a status that carries only the id.
        val device = _devices.value.find { it.id == deviceId } ?: return DeviceStatus(deviceId)
        return DeviceStatus(
            deviceId = device.id,
            online = device.online,
            working = device.working,
            currentDrink = device.currentDrink,
            remainingSeconds = device.remainingSeconds
        )
    }

    /**
     * Reads the device's runtime state and applies it to the device list and the current device,
     * unless a newer request or newer telemetry has already been applied.
     */
    suspend fun refreshDeviceRuntimeState(deviceId: String): Result<DeviceRuntimeState> =
        deviceRuntimeRefreshMutex.withLock {
            // The version is taken before the network call, so a list refresh started later
            // outranks this request.
            val version = deviceStateRequestSequence.incrementAndGet()

            var state = apiCall {
                repository.getDeviceState(deviceId)
            }.getOrElse { return Result.failure(it) }
            // Uses monotonic time, so merges do not depend on changes to the wall clock.
            val receivedAtElapsedMs = SystemClock.elapsedRealtime()
            var applied = false
            var outdated = false
            // There are three outcomes. A newer applied request blocks this one and the known
            // state is returned. Same or newer telemetry is merged into both copies. Older
            // telemetry marks the response as outdated.
            val resultState = deviceStateUpdateMutex.withLock {
                val current = _devices.value.find { it.id == deviceId }
                    ?: _currentDevice.value.takeIf { it.id == deviceId }
                val versions = appliedDeviceRequestVersions[deviceId]
                    ?: DeviceAppliedRequestVersions()
                val telemetryAt = state.telemetryAt
                val lastTelemetryAt = current?.lastTelemetryAt
                // For example, telemetry at 100 against a shown 90 is newer, and any timestamp
                // counts as newer when the device shows none. A response without a timestamp is
                // never newer.
                val newerTelemetry = telemetryAt != null &&
                    (lastTelemetryAt == null || telemetryAt > lastTelemetryAt)
                if (!versions.canApplyState(version, newerTelemetry)) {
                    // A newer request was already applied: report the known state without applying.
                    current?.let { it.toRuntimeState(state) } ?: state.copy(stale = true)
                } else if (current == null ||
                    !state.isTelemetryOlderThan(current.lastTelemetryAt)
                ) {
                    // The returned state is taken from the merged device, so callers see what is
                    // actually shown rather than the raw response.
                    if (current != null) {
                        mergeDeviceRuntimeState(current, state, receivedAtElapsedMs)
                            .toRuntimeState(state)
                            .let { state = it }
                    }
                    _devices.update { devices ->
                        devices.map {
                            if (it.id == deviceId) {
                                mergeDeviceRuntimeState(it, state, receivedAtElapsedMs)
                            } else {
                                it
                            }
                        }
                    }
                    if (_currentDevice.value.id == deviceId) {
                        _currentDevice.update {
                            mergeDeviceRuntimeState(it, state, receivedAtElapsedMs)
                        }
                    }
                    // Recorded only on the applying branch, so a blocked or outdated response
                    // leaves the versions unchanged.
                    appliedDeviceRequestVersions[deviceId] = versions.afterState(version)
                    applied = true
                    state
                } else {
                    // The response carries older telemetry than the device already shows.
                    outdated = true
                    current.toRuntimeState(state)
                }
            }
            // An applied state removes the device's expiry mark. A blocked one succeeds but keeps
            // any mark. An outdated one expires readiness and fails.
            if (!outdated) {
                if (applied) {
                    expiredRuntimeStateDeviceIds.remove(deviceId)
                    updateDeviceSyncError()
                }
                Result.success(resultState)
            } else {
                expireRuntimeReadinessIfNeeded(deviceId)
                Result.failure(
                    IllegalStateException(localizedText(R.string.device_snapshot_outdated))
                )
            }
        }

    private suspend fun expireRuntimeReadinessIfNeeded(deviceId: String) {
        val readNowMs = SystemClock.elapsedRealtime()
        var expiredRuntimeState = false
        // The flag is set only when expireReadinessIfNeeded returns a different device, so a
        // device that did not expire adds no mark.
        fun Device.expiredIfNeeded(): Device {
            if (id != deviceId) return this
            val expired = expireReadinessIfNeeded(readNowMs)
            if (expired != this) {
                expiredRuntimeState = true
            }
            return expired
        }
        // Runs under the state mutex, so expiry cannot interleave with a merge that would make the
        // device ready again.
        deviceStateUpdateMutex.withLock {
            _devices.update { devices -> devices.map { it.expiredIfNeeded() } }
            if (_currentDevice.value.id == deviceId) {
                _currentDevice.update { current -> current.expiredIfNeeded() }
            }
            if (expiredRuntimeState) {
                expiredRuntimeStateDeviceIds += deviceId
                updateDeviceSyncError()
            }
        }
    }

    fun appendAssistantText(text: String): String {
        val message = newAssistantTextMessage(text)
        appendChatMessage(message)
        // The id lets the voice flow track this bubble among the messages that reconciliation
        // later removes.
        return message.id
    }

    private fun newAssistantTextMessage(text: String): ChatMessage.Text {
        return ChatMessage.Text(
            id = nextChatMessageId("assistant"),
            timestamp = System.currentTimeMillis(),
            text = text,
            isUser = false
        )
    }

    private fun appendChatMessage(message: ChatMessage.Text) {
        _chatMessages.update { it + message }
    }

    fun replaceChatTextMessage(id: String, text: String, isUser: Boolean) {
        // Only text messages with the given id change. An unknown id leaves the list unchanged.
        _chatMessages.update { messages ->
            messages.map { message ->
                if (message is ChatMessage.Text && message.id == id) {
                    message.copy(text = text, isUser = isUser)
                } else {
                    message
                }
            }
        }
    }

    private suspend fun reconcileUncertainVoiceTurn(
        userMessageId: String,
        baselineConversationId: String?,
        baselineMessages: List<PersistedChatMessageSignature>,
        sessionGeneration: Long,
        chatGeneration: Long,
        localMessageIds: Set<String>
    ): Boolean {
        val recognizingText = localizedText(R.string.chat_recognizing_voice)
        // Keeps the transcript only when the placeholder shows real text. Blank text or the
        // "recognizing" text give null before the bubble switches to "confirming".
        val expectedTranscript = _chatMessages.value
            .filterIsInstance<ChatMessage.Text>()
            .firstOrNull { it.id == userMessageId }
            ?.text
            ?.takeUnless { it.isBlank() || it == recognizingText }
        replaceChatTextMessage(
            id = userMessageId,
            text = localizedText(R.string.chat_voice_confirming_result),
            isUser = true
        )

        return withTimeoutOrNull(VOICE_RECONCILIATION_TIMEOUT_MS) {
            // Poll the saved history at fixed offsets until the voice turn shows up there.
            val confirmationStartedAt = SystemClock.elapsedRealtime()
            for (offsetMs in VOICE_RECONCILIATION_OFFSETS_MS) {
                // For example, at offset 5000 with 2300 ms gone, the wait is 2700 ms. If loads
                // have already used 5000 ms, the wait is zero.
                val waitMs = (offsetMs - (SystemClock.elapsedRealtime() - confirmationStartedAt))
                    .coerceAtLeast(0L)
                if (waitMs > 0L) {
                    delay(waitMs)
                }
                if (chatStateGeneration != chatGeneration ||
                    !repository.isSessionGenerationCurrent(sessionGeneration)
                ) {
                    return@withTimeoutOrNull false
                }

                // A failed load or a null history skips to the next offset.
                val history = try {
                    repository.loadLatestChatHistory()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    continue
                } ?: continue
                if (chatStateGeneration != chatGeneration ||
                    !repository.isSessionGenerationCurrent(sessionGeneration)
                ) {
                    return@withTimeoutOrNull false
                }
                val persistedTurn = persistedChatMessagesAfterBaseline(
                    history = history,
                    baselineConversationId = baselineConversationId,
                    baselineMessages = baselineMessages
                )
                // The turn counts as saved only when containsPersistedVoiceTurn finds it among the
                // messages that came after the baseline.
                if (!containsPersistedVoiceTurn(persistedTurn, expectedTranscript)) continue

                // The local bubbles are removed first, so the restored history does not show the
                // turn twice.
                _chatMessages.update { messages ->
                    messages.filterNot { it.id in localMessageIds }
                }
                renderRestoredChatHistory(history)
                chatNeedsNewConversation = !history.isContinueable
                chatHistoryLoaded = true
                lastChatHistoryRefreshAtMs = System.currentTimeMillis()
                // A null id always fails to resolve, so this reloads the device list and lets the
                // server decide the current device.
                syncResolvedCurrentDevice(null)
                return@withTimeoutOrNull true
            }
            false
        } ?: false
    }

    private suspend fun ensureChatConversation(
        beforeMessageId: String? = null,
        expectedGeneration: Long,
    ): Result<String> {
        // Reuses the cached id unless a new conversation is required. The generation is checked
        // before and after the network call, so a reset either way returns
        // ChatStateChangedException.
        if (chatStateGeneration != expectedGeneration) return Result.failure(ChatStateChangedException())
        val cachedConversationId = _chatConversationId.value?.takeIf { !chatNeedsNewConversation }
        if (cachedConversationId != null) {
            return Result.success(cachedConversationId)
        }

        val result = apiCall { repository.createChatConversation() }
        if (chatStateGeneration != expectedGeneration) return Result.failure(ChatStateChangedException())
        if (result.isSuccess) {
            val id = result.getOrThrow()
            // An empty chat gets no divider, because there is nothing above to separate.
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
                timestamp = System.currentTimeMillis(),
            )
        }
    }

    internal fun insertConversationDividerBefore(messageId: String) {
        _chatMessages.update { messages ->
            val insertIndex = messages.indexOfFirst { it.id == messageId }
            // For example, an unknown id leaves the list unchanged, and a message already below a
            // divider does not get a second one.
            if (insertIndex < 0 || messages.getOrNull(insertIndex - 1) is ChatMessage.ConversationDivider) {
                return@update messages
            }
            messages.toMutableList().also { next ->
                next.add(
                    insertIndex,
                    ChatMessage.ConversationDivider(
                        id = nextChatMessageId("divider"),
                        timestamp = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    private fun renderRestoredChatHistory(history: ChatHistory?) {
        val serverConversationId = history?.conversationId
        val continueableId = serverConversationId.takeIf { history?.isContinueable == true }
        val restoredMessages = history?.messages.orEmpty()

        // There are three cases. An empty screen takes the history as-is. The same conversation
        // replaces everything after the last divider. A different conversation with messages is
        // appended below a new divider. For example, local [A, divider, B, C] with the same id
        // becomes [A, divider] plus the restored messages. With no divider, indexOfLast gives -1 +
        // 1 = 0, so the whole list is replaced.
        if (_chatMessages.value.isEmpty()) {
            _chatMessages.value = restoredMessages
        } else if (displayedChatConversationId == serverConversationId) {
            _chatMessages.update { local ->
                val localLastRoundStart = local.indexOfLast { it is ChatMessage.ConversationDivider } + 1
                local.take((localLastRoundStart)) + restoredMessages
            }
        } else if (restoredMessages.isNotEmpty()) {
            appendConversationDivider()
            _chatMessages.update { local -> local + restoredMessages }
        }
        // A history that cannot be continued clears the conversation id, but its id stays recorded
        // as the one on screen.
        _chatConversationId.value = continueableId
        displayedChatConversationId = serverConversationId
    }

    internal fun isConversationReplacement(previousId: String?, nextId: String?): Boolean {
        // For example, "a" to "b" is a replacement. "a" to "a", or any null or blank side, is not.
        return !previousId.isNullOrBlank() && !nextId.isNullOrBlank() && previousId != nextId
    }

    private fun isClosedConversationError(error: Throwable?): Boolean {
        // Only an ApiException with one of these two codes counts. Any other error, or null, gives
        // false.
        return (error as? ApiException)?.errorCode in setOf("conversation_archived", "conversation_expired")
    }

    private fun nextChatMessageId(prefix: String): String {
        localChatMessageSeq += 1L
        // For example, "user_<millis>_3". The sequence restarts at each chat reset, and the
        // millisecond part keeps ids apart across resets.
        return "${prefix}_${System.currentTimeMillis()}_$localChatMessageSeq"
    }

    private fun resetChatState() {
        // The generation moves first, so every in-flight send, restore or reconciliation sees the
        // reset.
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
        // The generation is captured before the block, so an unauthorized reply clears the session
        // only if the session that sent it is still current.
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

        // A proactive refresh whose result is ignored. The list request below is what decides
        // validity.
        if (repository.isAccessTokenExpiringSoon()) {
            refreshSavedSession(force = false)
        }
        // The token is re-read after the list refresh, because an unauthorized reply clears it
        // through onAuthExpired.
        val accessValid = refreshDevices().isSuccess && !_accessToken.value.isNullOrBlank()

        return accessValid
    }

    private suspend fun refreshSavedSession(force: Boolean): Result<AuthResult> {
        // The primary constructor can be given a null refresher. Every refresh then fails with
        // this error.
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
                    // Only a terminal failure that carries a generation ends the session. Other
                    // failures leave it untouched.
                    error.sessionGeneration?.let(::onAuthExpired)
                }
            }
    }

    private fun applyAuthResult(result: AuthResult): Boolean {
        // A result from an outdated generation, or with a blank token, returns false before
        // anything changes.
        result.sessionGeneration?.let { generation ->
            if (!repository.isSessionGenerationCurrent(generation)) return false
        }
        val accessToken = result.accessToken?.takeIf { it.isNotBlank() } ?: return false

        _isLoggedIn.value = true
        _startupAuthState.value = StartupAuthState.AUTHENTICATED
        _loginMethod.value = result.provider
        _accessToken.value = accessToken
        repository.saveLoginMethod(result.provider)

        // A blank display name gives an empty nickname, and a null email gives an empty one. A
        // null avatar keeps the existing avatar.
        val updatedProfile = _userProfile.value.copy(
            nickname = result.displayName.takeIf { it.isNotBlank() }.orEmpty(),
            email = result.email.orEmpty(),
            avatarUrl = result.avatarUrl ?: _userProfile.value.avatarUrl,
        )
        _userProfile.value = updatedProfile
        repository.saveUserProfile(updatedProfile)
        return true
    }

    private fun applyCloudDevices(cloudDevices: List<Device>, requestVersion: Long) {
        // The server's flagged device wins. Otherwise the first device is used, and an empty list
        // gives null, which shows the placeholder.
        val preferredCurrentDeviceId = cloudDevices
            .firstOrNull(Device::isCurrent)
            ?.id
            ?: cloudDevices.firstOrNull()?.id
        val previousDevices = _devices.value.associateBy(Device::id)
        val mergedDevices = cloudDevices.map { device ->
            val previousDevice = previousDevices[device.id]
            val deviceRequestVersions = appliedDeviceRequestVersions[device.id] ?: DeviceAppliedRequestVersions()
            // Telemetry counts as new when the cloud has a timestamp that the previous state lacks or is older than.
            val latestTelemetryAt = device.lastTelemetryAt
            val previousTelemetryAt = previousDevice?.lastTelemetryAt
            // For example, a cloud timestamp of 120 against a previous 100 counts as advanced, as
            // does any cloud timestamp for a device that had none.
            val telemetryAdvanced = latestTelemetryAt != null &&
                (previousTelemetryAt == null || latestTelemetryAt > previousTelemetryAt)
            val canApplyListProjection = deviceRequestVersions.canApplyList(requestVersion, telemetryAdvanced)
            mergeDeviceListRuntimeState(
                cloudDevice = device,
                existingDevice = previousDevice,
                acceptRuntimeSnapshot = canApplyListProjection
            ).copy(isCurrent = device.id == preferredCurrentDeviceId).also {
                // A version is recorded only when the list's runtime snapshot was accepted for
                // that device.
                if (canApplyListProjection) {
                    appliedDeviceRequestVersions[device.id] =
                        deviceRequestVersions.afterList(requestVersion)
                }
            }
        }
        _devices.value = mergedDevices
        _hasResolvedDevices.value = true
        _currentDevice.value = mergedDevices.firstOrNull(Device::isCurrent) ?: noCurrentDevice
        // Expiry marks are dropped for devices no longer listed.
        expiredRuntimeStateDeviceIds.retainAll(mergedDevices.map(Device::id).toSet())
        updateDeviceSyncError()
        // The bean is kept only while it belongs to the device the server now marks as current.
        if (currentBeanDeviceId != preferredCurrentDeviceId) {
            clearCurrentDeviceBean()
        }
    }

    private fun applyResolvedCurrentDevice(deviceId: String?, refreshBean: Boolean = true): Boolean {
        val resolved = deviceId?.takeIf(String::isNotBlank) ?: return false
        // The id may match a device id or a device code. A null, blank or unknown value returns
        // false and changes nothing.
        val current = _devices.value.firstOrNull { it.id == resolved || it.deviceCode == resolved } ?: return false
        _devices.update { devices ->
            devices.map { it.copy(isCurrent = it.id == current.id) }
        }
        _currentDevice.value = current.copy(isCurrent = true)
        updateDeviceSyncError()
        clearCurrentDeviceBean()
        if (refreshBean) {
            // The refresh is launched, not awaited, so the caller continues before the bean
            // arrives.
            viewModelScope.launch { refreshCurrentDeviceBean() }
        }
        return true
    }

    internal fun syncResolvedCurrentDevice(deviceId: String?) {
        // When the device cannot be resolved locally, the list is reloaded and applyCloudDevices
        // picks the current device.
        if (!applyResolvedCurrentDevice(deviceId, refreshBean = false)) {
            viewModelScope.launch { refreshDevices() }
        }
    }

    private fun clearCurrentDeviceBean() {
        _currentDeviceBean.value = null
        _hasResolvedCurrentDeviceBean.value = false
        currentBeanDeviceId = null
        currentBeanContentLanguageTag = null
        // A zero timestamp makes the next stale check fetch the bean again.
        lastCurrentBeanRefreshAtMs = 0L
    }

    private fun clearCurrentDevice() {
        // Clears the flag on every device and the shown bean, leaving the placeholder as current.
        _devices.update { devices ->
            devices.map { it.copy(isCurrent = false) }
        }
        _currentDevice.value = noCurrentDevice
        updateDeviceSyncError()
        clearCurrentDeviceBean()
    }

    private fun clearDeviceSyncFailure() {
        consecutiveDeviceSyncFailures = 0
        deviceListSyncError = null
        updateDeviceSyncError()
    }

    private fun recordDeviceSyncFailure(error: Throwable) {
        consecutiveDeviceSyncFailures += 1
        // For example, the third failure in a row sets the message. Later failures leave it in
        // place until a success clears it.
        if (consecutiveDeviceSyncFailures >= DEVICE_SYNC_FAILURES_BEFORE_WARNING) {
            deviceListSyncError = deviceSyncMessage(error)
            updateDeviceSyncError()
        }
    }

    private fun updateDeviceSyncError() {
        // The readiness message wins over the list message, but only while the current device
        // carries an expiry mark.
        _deviceSyncError.value = if (expiredRuntimeStateDeviceIds.contains(_currentDevice.value.id)) {
            localizedText(R.string.device_readiness_retrying)
        } else {
            deviceListSyncError
        }
    }

    private fun deviceSyncMessage(error: Throwable): String =
        if ((error as? ApiException)?.isUnauthorized == true) {
            localizedText(R.string.device_session_expired)
        } else {
            localizedText(R.string.device_sync_failed)
        }

    private fun userFacingMessage(error: Throwable, defaultMessage: String): String =
        error.userMessageOr(defaultMessage)
}
