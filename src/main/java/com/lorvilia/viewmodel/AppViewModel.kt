package com.lorvilia.viewmodel

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.auth.AuthSessionRefresher
import com.lorvilia.auth.LoginMethod
import com.lorvilia.auth.LogoutCoordinator
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceError
import com.lorvilia.model.DeviceMember
import com.lorvilia.model.UserPreferences
import com.lorvilia.model.UserProfile
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.voice.SpeechRecognitionLanguage
import com.lorvilia.voice.SpeechRecognitionLanguageStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * sessionRefresher defaults to null, so the view model can be built from the application alone.
 */
class AppViewModel(
    application: Application,
    private val sessionRefresher: AuthSessionRefresher? = null,
) : AndroidViewModel(application) {
    private val repository = LorviLiaRepository(application)
    private val speechRecognitionLanguageStore = SpeechRecognitionLanguageStore(application)
    private val logoutCoordinator = LogoutCoordinator()
    /**
     * Placeholder shown before any device is chosen; its name comes from a string resource, so it
     * follows the app's locale at construction.
     */
    private val noCurrentDevice = Device(
        id = "",
        name = application.getString(R.string.device_none_selected),
    )

    // 当前设备状态
    private val _currentDevice = MutableStateFlow(noCurrentDevice)
    val currentDevice: StateFlow<Device> = _currentDevice.asStateFlow()

    // 设备列表
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()
    /**
     * Kept apart from the list so that "not loaded yet" and "loaded, but empty" can be told apart
     * while devices is still emptyList().
     */
    private val _hasResolvedDevices = MutableStateFlow(false)
    val hasResolvedDevices: StateFlow<Boolean> = _hasResolvedDevices.asStateFlow()

    // 当前设备的 bean 数据及其加载状态
    private val _currentDeviceBean = MutableStateFlow<DeviceBeanDto?>(null)
    val currentDeviceBean: StateFlow<DeviceBeanDto?> = _currentDeviceBean.asStateFlow()
    private val _isLoadingCurrentDeviceBean = MutableStateFlow(false)
    val isLoadingCurrentDeviceBean: StateFlow<Boolean> = _isLoadingCurrentDeviceBean.asStateFlow()
    /**
     * currentDeviceBean being null does not by itself mean loading finished; this flag marks that
     * a result was reached.
     */
    private val _hasResolvedCurrentDeviceBean = MutableStateFlow(false)
    val hasResolvedCurrentDeviceBean: StateFlow<Boolean> = _hasResolvedCurrentDeviceBean.asStateFlow()

    // 设备刷新状态
    private val _isLoadingDevices = MutableStateFlow(false)
    val isLoadingDevices: StateFlow<Boolean> = _isLoadingDevices.asStateFlow()
    private val _deviceMembers = MutableStateFlow<Map<String, List<DeviceMember>>>(emptyMap())
    val deviceMembers: StateFlow<Map<String, List<DeviceMember>>> =
        _deviceMembers.asStateFlow()
    /**
     * Sets and maps keyed by device id let several devices load or fail at once without one
     * request clearing another's state.
     */
    private val _isLoadingDeviceMembers = MutableStateFlow<Set<String>>(emptySet())
    val isLoadingDeviceMembers: StateFlow<Set<String>> = _isLoadingDeviceMembers.asStateFlow()
    private val _deviceMembersErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val deviceMembersErrors: StateFlow<Map<String, String>> =
        _deviceMembersErrors.asStateFlow()
    private val _transferringOwnershipDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    val transferringOwnershipDeviceIds: StateFlow<Set<String>> =
        _transferringOwnershipDeviceIds.asStateFlow()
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
    private var deviceListSyncError: String? = null

    // 全局错误状态
    private val _globalError = MutableStateFlow<DeviceError?>(null)
    val globalError: StateFlow<DeviceError?> = _globalError.asStateFlow()

    // 用户偏好
    private val _userPreferences = MutableStateFlow(UserPreferences())
    val userPreferences: StateFlow<UserPreferences> = _userPreferences.asStateFlow()

    /**
     * Initial value is read from the store once, when the view model is built.
     */
    internal val _speechRecognitionLanguage =
        MutableStateFlow(speechRecognitionLanguageStore.current())
    val speechRecognitionLanguage: StateFlow<SpeechRecognitionLanguage> =
        _speechRecognitionLanguage.asStateFlow()

    // 用户身份先取本地保存的资料，没有时使用空资料
    private val _userProfile = MutableStateFlow(repository.savedUserProfile() ?: UserProfile())
    private val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()  // 当前用户身份

    // 登录状态
    private val _isLoggedIn = MutableStateFlow(false)
    private val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()  // 用户是否已登录

    private val _loginMethod = MutableStateFlow(repository.savedLoginMethod())
    private val loginMethod: StateFlow<LoginMethod?> = _loginMethod.asStateFlow()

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
    private val startupAuthState: StateFlow<StartupAuthState> =
        _startupAuthState.asStateFlow()

    // 待处理的语音轮次，仅保存在内存中
    private val _pendingVoiceTurn = MutableStateFlow<PendingVoiceTurn?>(null)
    private val pendingVoiceTurn: StateFlow<PendingVoiceTurn?> = _pendingVoiceTurn.asStateFlow()

    // Agent 对话消息列表
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    // 当前云端对话 ID
    private val _chatConversationId = MutableStateFlow<String?>(null)
    private val chatConversationId: StateFlow<String?> = _chatConversationId.asStateFlow()

    // 是否有聊天请求正在进行
    private val _isChatSending = MutableStateFlow(false)
    private val isChatSending: StateFlow<Boolean> = _isChatSending.asStateFlow()

    private val _isLoadingChatHistory = MutableStateFlow(false)
    private val isLoadingChatHistory: StateFlow<Boolean> = _isLoadingChatHistory.asStateFlow()

    // 下一次发送是否需要创建新对话
    private var chatNeedsNewConversation = true

    // 设备刷新互斥锁
    private val deviceRefreshMutex = Mutex()
    private val deviceRuntimeRefreshMutex = Mutex()
    private val deviceStateUpdateMutex = Mutex()
    // 最近一次刷新的时间（毫秒）
    private var lastDeviceRefreshAtMs = 0L
    private var lastCurrentBeanRefreshAtMs = 0L
    private var chatHistoryLoaded = false
    private var lastChatHistoryRefreshAtMs = 0L
    private val chatHistoryRefreshMutex = Mutex()

    // 本地消息序号
    private var localChatMessageSeq = 0L
    internal var displayedChatConversationId: String? = null
    internal var chatStateGeneration = 0L

    private companion object {
        const val DEVICE_SYNC_FAILURES_BEFORE_WARNING = 3
        const val VOICE_RECONCILIATION_TIMEOUT_MS = 12_000L
        /**
         * Checks at 0, 2, 5 and 10 seconds after the start all fall inside the 12 second timeout;
         * an added offset past 12_000 would land after it.
         */
        val VOICE_RECONCILIATION_OFFSETS_MS = longArrayOf(0L, 2_000L, 5_000L, 10_000L)
    }

    private var consecutiveDeviceSyncFailures = 0
    private var activeCloudContentLanguageTag: String? = null
    private var currentBeanContentLanguageTag: String? = null
    private var currentBeanDeviceId: String? = null
    private var desiredAccountLocaleSync: Pair<Long, String?>? = null
    /**
     * Request numbers come from one atomic counter, so each device request gets a distinct,
     * increasing value even across coroutines.
     */
    private val deviceStateRequestSequence = AtomicLong()
    /**
     * Linked collections keep insertion order for device ids.
     */
    private val appliedDeviceRequestVersions = linkedMapOf<String, DeviceAppliedRequestVersions>()
    private val currentBeanRefreshMutex = Mutex()
    private val accountLocaleSyncMutex = Mutex()
    private val expiredRuntimeStateDeviceIds = linkedSetOf<String>()
    private val deviceMembersRequestVersions = linkedMapOf<String, Long>()
    init {
        // 向仓库登记 token 刷新入口
        repository.setAccessTokenRefresher { force ->
            refreshSavedSession(force).isSuccess
        }
        // Validation runs only when a saved token exists. isLoggedIn is set before
        // startupAuthState, so anything reacting to AUTHENTICATED already sees isLoggedIn as true.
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
     * Resolves through the application context, so strings do not depend on any activity; args
     * fill the resource's format placeholders.
     */
    private fun localizedText(
        @StringRes id: Int,
        vararg args: Any,
    ): String = getApplication<Application>().getString(id, *args)

}
