/*
 * Wraps the app's backend API for login, session refresh, devices, members, chat, beans, brews and
 * commands, and keeps tokens in an AuthSessionStore. Most endpoint methods run inside
 * authenticatedCall, which may refresh the token early when it is about to expire and retries a
 * request once after an unauthorized answer. Both steps go through a refresher that must be
 * installed with setAccessTokenRefresher; until then no refresh ever happens. Refresh results are
 * tagged with a session generation and stored only if the session was not replaced in the
 * meantime. Responses are checked for HTTP success and an ok flag, and required fields are checked
 * before anything is returned.
 */
package com.lorvilia.network

import android.content.Context
import android.util.Log
import com.lorvilia.auth.LoginMethod
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceMember
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.UserProfile
import com.lorvilia.voice.SpeechRecognitionLanguage
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.Response

class LorviLiaRepository(context: Context) {
    /**
     * Only the application context is kept, so the repository does not hold on to a short-lived
     * Context such as an Activity.
     */
    private val appContext = context.applicationContext
    private val sessionStore = AuthSessionStore(appContext)
    /**
     * The API client is built with the same session store that this repository writes tokens into.
     */
    internal val api = NetworkModule.api(appContext, sessionStore)
    private val gson = Gson()
    /**
     * Takes a force flag and reports whether a refresh succeeded. While it is null,
     * refreshAccessToken returns false, so unauthorized errors are rethrown and early refreshes do
     * nothing.
     */
    private var accessTokenRefresher: (suspend (Boolean) -> Boolean)? = null

    fun savedAccessToken(): String? = sessionStore.getAccessToken()
    fun savedLoginMethod(): LoginMethod? = sessionStore.getLoginMethod()
    fun saveLoginMethod(method: LoginMethod) = sessionStore.saveLoginMethod(method)
    fun savedUserProfile(): UserProfile? = sessionStore.getUserProfile()
    fun saveUserProfile(profile: UserProfile) = sessionStore.saveUserProfile(profile)
    fun isAccessTokenExpiringSoon(): Boolean = sessionStore.isAccessTokenExpiringSoon()
    /**
     * Callers can capture a generation before slow work and compare it afterwards to see whether
     * the session was replaced or cleared in between.
     */
    fun isSessionGenerationCurrent(generation: Long): Boolean = sessionStore.isCurrentGeneration(generation)
    fun currentSessionGeneration(): Long = sessionStore.currentGeneration()
    fun clearSessionIfGeneration(generation: Long): Boolean = sessionStore.clearIfGeneration(generation)

    /**
     * A later call replaces any refresher set earlier. Only one refresher is held at a time.
     */
    fun setAccessTokenRefresher(refresher: suspend (Boolean) -> Boolean) {
        accessTokenRefresher = refresher
    }

    fun clearSession() {
        sessionStore.clear()
    }

    /**
     * Not wrapped in authenticatedCall, because no session exists yet. The tokens are saved before
     * the session is returned.
     */
    suspend fun loginWithGoogle(idToken: String): AuthSession {
        val response = api.loginWithGoogle(GoogleLoginRequest(idToken = idToken))
        return saveAuthenticationResponse(response)
    }

    suspend fun loginWithWechat(code: String): AuthSession {
        val response = api.loginWithWechat(WechatLoginRequest(code = code))
        return saveAuthenticationResponse(response)
    }

    /**
     * The refresh token and the generation come from one snapshot, so a result can be matched to
     * the session it was requested for. With no refresh token, a terminal failure is thrown
     * without any network call.
     */
    suspend fun refreshSession(): RefreshSession {
        val snapshot = sessionStore.getRefreshSessionSnapshot()
        val refreshToken = snapshot.refreshToken
            ?: terminalRefreshFailure("refresh_token_expired", "登录会话已过期，请重新登录", snapshot.generation)
        try {
            val response = api.refreshSession(RefreshSessionRequest(refreshToken = refreshToken))
            return saveRefreshSessionResponse(response, snapshot.generation)
        } catch (e: ApiException) {
            // Terminal failures are tagged with the session generation they belong to
            if (e.isTerminalRefreshFailure) {
                // Terminal failures are given the snapshot generation, so the receiver can decide
                // whether they still concern the current session.
                throw e.forSessionGeneration(snapshot.generation)
            }
            // Other ApiExceptions propagate unchanged. Non-ApiException errors, including
            // StaleRefreshSessionException, are not caught here.
            throw e
        }
    }

    suspend fun logoutRemote() {
        // Not wrapped in authenticatedCall, so an unauthorized answer is not retried after a
        // refresh.
        api.logout().requireSuccessfulResponse()
    }

    suspend fun updateAccountLocale(locale: String) {
        authenticatedCall {
            val response = api.updateMyProfile(UpdateMyProfileRequest(locale = locale))
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "保存语言偏好失败")
            }
        }
    }

    /**
     * A body with ok set is still rejected unless all four sections are present. The whole body is
     * returned once the check passes.
     */
    suspend fun getCoffeeProfile(): CoffeeProfileResponse = authenticatedCall {
        val response = api.getCoffeeProfile()
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "获取咖啡档案失败")
        }
        val brewStats = body.brewStats
        val tasteProfile = body.tasteProfile
        val recentMemories = body.recentMemories
        val persona = body.persona
        if (brewStats == null || tasteProfile == null || recentMemories == null || persona == null) {
            throw ApiException(response.code(), body.error, "云端未返回完整的咖啡档案")
        }
        body
    }

    /**
     * Checks run in order: HTTP success, the ok flag, then the access token, refresh token and
     * user. Any missing field throws before saveSession runs, so a partial login is never stored.
     */
    private fun saveAuthenticationResponse(response: Response<LoginResponse>): AuthSession {
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "登录失败，请重试")
        }
        val accessToken = body.accessToken
            ?: throw ApiException(response.code(), body.error, "云端未返回登录凭证")
        val refreshToken = body.refreshToken
            ?: throw ApiException(response.code(), body.error, "云端未返回登录续期凭证")
        val user = body.user
            ?: throw ApiException(response.code(), body.error, "云端未返回用户信息")
        sessionStore.saveSession(
            accessToken = accessToken,
            accessExpiresInSeconds = body.expiresIn,
            accessExpiresAtMs = body.expiresAtMs,
            refreshToken = refreshToken,
            refreshExpiresAtMs = body.refreshExpiresAtMs,
            serverTimeMs = body.serverTimeMs,
        )
        // The returned session carries the same expiry values that were just saved, together with
        // the user profile.
        return AuthSession(
            accessToken = accessToken,
            expiresIn = body.expiresIn,
            expiresAtMs = body.expiresAtMs,
            serverTimeMs = body.serverTimeMs,
            user = user,
        )
    }

    /**
     * Validates a refresh response the same way as a login, then saves it only under the
     * generation captured before the request.
     */
    private fun saveRefreshSessionResponse(
        response: Response<RefreshSessionResponse>,
        expectedGeneration: Long,
    ): RefreshSession {
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "登录续期失败，请重新登录")
        }
        val accessToken = body.accessToken
            ?: throw ApiException(response.code(), body.error, "云端未返回登录凭证")
        val refreshToken = body.refreshToken
            ?: throw ApiException(response.code(), body.error, "云端未返回登录续期凭证")
        // Only store the refreshed tokens if the session was not replaced meanwhile
        val saved = sessionStore.saveSessionIfGeneration(
            expectedGeneration = expectedGeneration,
            accessToken = accessToken,
            accessExpiresInSeconds = body.expiresIn,
            accessExpiresAtMs = body.expiresAtMs,
            refreshToken = refreshToken,
            refreshExpiresAtMs = body.refreshExpiresAtMs,
            serverTimeMs = body.serverTimeMs,
        )
        // If the generation changed while the request was in flight (for example, a logout or a
        // new login), the new tokens are dropped rather than overwriting the newer session.
        if (!saved) {
            throw StaleRefreshSessionException()
        }
        // The generation in the result is the expected one, which matched the store at save time.
        return RefreshSession(
            accessToken = accessToken,
            sessionGeneration = expectedGeneration,
        )
    }

    /**
     * Returns Nothing, so it can be used on the right side of an elvis operator. The status code
     * is null because no HTTP response exists.
     */
    private fun terminalRefreshFailure(
        errorCode: String,
        message: String,
        sessionGeneration: Long,
    ): Nothing {
        throw ApiException(null, errorCode, message, sessionGeneration = sessionGeneration)
    }

    suspend fun listDevices(): List<Device> = authenticatedCall {
        val response = api.listDevices()
        val body = response.requireSuccessfulBody()
        // Here ok is compared with false, so a body without an ok flag counts as success. Methods
        // that test !body.ok do not allow that.
        if (body.ok == false) {
            throw apiFailure(response.code(), body.error, body.message, "获取咖啡机列表失败")
        }
        // Entries that toDevice cannot convert are skipped, so one bad item does not fail the
        // whole list.
        body.deviceItems(gson).mapNotNull { it.toDevice() }
    }

    suspend fun getDevice(deviceId: String): Device = authenticatedCall {
        val response = api.getDevice(deviceId)
        val body = response.requireSuccessfulBody()
        if (body.ok == false) {
            throw apiFailure(response.code(), body.error, body.message, "获取咖啡机详情失败")
        }
        val device = body.deviceItem(gson)?.toDevice()
        // A missing or unconvertible device item is an error here, unlike listDevices, which just
        // skips it.
        device ?: throw ApiException(response.code(), body.error, "云端未返回咖啡机信息")
    }

    suspend fun getDeviceState(deviceId: String): DeviceRuntimeState = authenticatedCall {
        val response = api.getDeviceState(deviceId)
        val body = response.requireSuccessfulBody()
        if (body.ok == false) {
            throw apiFailure(response.code(), body.error, body.message, "获取咖啡机状态失败")
        }
        // runtimeState receives the requested deviceId. A null result is reported as missing
        // state.
        body.runtimeState(deviceId) ?: throw ApiException(response.code(), body.error, "云端未返回咖啡机状态")
    }

    suspend fun listDeviceMembers(deviceId: String): List<DeviceMember> = authenticatedCall {
        val response = api.listDeviceMembers(deviceId)
        val body = response.requireSuccessfulBody()
        if (body.ok == false) {
            throw apiFailure(response.code(), body.error, body.message, "获取设备成员失败")
        }
        // Members whose displayName is null or blank are dropped from the list.
        body.memberItems(gson).mapNotNull { member ->
            val displayName = member.displayName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            DeviceMember(
                userDeviceId = member.userDeviceId,
                displayName = displayName,
                avatarUrl = member.avatarUrl,
                role = member.role.toDeviceRole(),
                boundAt = member.boundAt,
                canReceiveOwnership = member.role.equals("member", ignoreCase = true),
            )
        }
    }

    suspend fun transferDeviceOwnership(deviceId: String, targetUserDeviceId: String) {
        authenticatedCall {
            val response = api.transferDeviceOwnership(deviceId, OwnershipTransferRequest(targetUserDeviceId))
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "转交设备管理权失败")
            }
        }
    }

    suspend fun revokeDeviceMember(deviceId: String, userDeviceId: String) {
        authenticatedCall {
            val response = api.revokeDeviceMember(deviceId, userDeviceId)
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "移除成员失败")
            }
        }
    }

    suspend fun unbindDevice(deviceId: String, request: UnbindDeviceRequest): UnbindDeviceResponse = authenticatedCall {
        val response = api.unbindDevice(deviceId, request)
        val body = response.requireSuccessfulBody()
        // The request must report both ok and status "unbound". A body with ok true but any other
        // status still fails.
        if (!body.ok || !body.status.equals("unbound", ignoreCase = true)) {
            throw apiFailure(response.code(), body.error, body.message, "解绑咖啡机失败")
        }
        body
    }

    suspend fun setCurrentDevice(deviceId: String) {
        authenticatedCall {
            val response = api.setCurrentDevice(deviceId)
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "切换当前咖啡机失败")
            }
        }
    }

    suspend fun sendChatTurn(text: String, conversationId: String?): ChatTurnResponse = authenticatedCall {
        val response = api.chatTurn(ChatTurnRequest(text = text, conversationId = conversationId))
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "发送失败，请重试")
        }
        body
    }

    /**
     * The whole stream runs on the IO dispatcher under one 90-second limit, including the time
     * spent in onEvent callbacks.
     */
    suspend fun sendAudioChatTurnStream(
        audio: ChatAudioPayload,
        conversationId: String?,
        speechRecognitionLanguage: SpeechRecognitionLanguage,
        onEvent: suspend (ChatStreamEvent) -> Unit,
    ): ChatTurnResponse = withContext(Dispatchers.IO) {
        try {
            withTimeout(90_000) {
                sendAudioChatTurnStreamBody(
                    audio = audio,
                    conversationId = conversationId,
                    speechRecognitionLanguage = speechRecognitionLanguage,
                    onEvent = onEvent,
                )
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout reaches the caller as an ApiException with code voice_timeout and no HTTP
            // status, not as a cancellation.
            throw ApiException(null, "voice_timeout", "语音识别超时，请再试一次")
        }
    }

    /**
     * Makes two requests inside one authenticatedCall, so a retry after an unauthorized answer
     * repeats both. It returns null when the account has no conversations.
     */
    suspend fun loadLatestChatHistory(limit: Int = 50): ChatHistory? = authenticatedCall {
        val conversationsResponse = api.listConversations(limit = 1, offset = 0)
        val conversationList = conversationsResponse.requireSuccessfulBody()
        if (!conversationList.ok) {
            throw apiFailure(conversationsResponse.code(), conversationList.error, conversationList.message, "获取会话列表失败")
        }
        // Only the first conversation is fetched (limit 1, offset 0), and it is treated as the
        // latest.
        val latestConversation = conversationList.conversations.orEmpty().firstOrNull() ?: return@authenticatedCall null
        val messagesResponse = api.listConversationMessages(latestConversation.id, limit = limit)
        val messages = messagesResponse.requireSuccessfulBody()
        if (!messages.ok) {
            throw apiFailure(messagesResponse.code(), messages.error, messages.message, "获取聊天记录失败")
        }
        // If the messages body has no conversationId, the listed conversation's id is used.
        ChatHistory(
            conversationId = messages.conversationId ?: latestConversation.id,
            messages = messages.messages.orEmpty().mapNotNull { message -> message.toChatMessage() },
            isContinueable = latestConversation.isContinueable != false,
        )
    }

    /**
     * Makes the same list request as loadLatestChatHistory but does not load the messages.
     */
    suspend fun loadLatestConversation(): ConversationDto? = authenticatedCall {
        val httpResponse = api.listConversations(limit = 1, offset = 0)
        val response = httpResponse.requireSuccessfulBody()
        if (!response.ok) {
            throw apiFailure(httpResponse.code(), response.error, response.message, "获取会话列表失败")
        }
        response.conversations.orEmpty().firstOrNull()
    }

    suspend fun createChatConversation(): String = authenticatedCall {
        val httpResponse = api.createConversation(CreateConversationRequest())
        val response = httpResponse.requireSuccessfulBody()
        val conversation = response.conversation
        // A missing conversation is reported with the same generic failure message as a body with
        // ok false.
        if (!response.ok || conversation == null) {
            throw apiFailure(httpResponse.code(), response.error, response.message, "创建新对话失败")
        }
        conversation.id
    }

    suspend fun bindDevice(pairCode: String): DeviceBindResponse = authenticatedCall {
        val response = api.bindDevice(DeviceBindRequest(pairCode = pairCode))
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "绑定失败，请重试")
        }
        body
    }

    suspend fun renameDevice(deviceId: String, nickname: String) {
        authenticatedCall {
            val response = api.renameDevice(deviceId, RenameDeviceRequest(nickname = nickname))
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "保存失败，请重试")
            }
        }
    }

    suspend fun searchBeanCatalog(query: String? = null, barcode: String? = null, limit: Int = 20): List<BeanCatalogDto> = authenticatedCall {
        val response = api.searchBeanCatalog(
            query = query?.takeIf { it.isNotBlank() },
            barcode = barcode?.takeIf { it.isNotBlank() },
            limit = limit,
        )
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "搜索豆子失败")
        }
        body.beans.orEmpty()
    }

    suspend fun getDeviceBean(deviceId: String): DeviceBeanDto? = authenticatedCall {
        val response = api.getDeviceBean(deviceId)
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "获取当前豆子失败")
        }
        // A null bean is a valid result here, unlike setDeviceBean, which requires one.
        body.bean
    }

    suspend fun setDeviceBean(deviceId: String, request: SetDeviceBeanRequest): DeviceBeanDto = authenticatedCall {
        val response = api.setDeviceBean(deviceId, request)
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "换豆子失败")
        }
        body.bean ?: throw ApiException(response.code(), body.error, "云端未返回当前豆子")
    }

    suspend fun listRecentBrews(deviceId: String, limit: Int = 10): List<RecentBrewDto> = authenticatedCall {
        val response = api.listRecentBrews(deviceId, limit = limit)
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "获取最近出品失败")
        }
        body.brews.orEmpty()
    }

    suspend fun getLatestBrew(deviceId: String): RecentBrewDto? = authenticatedCall {
        val response = api.getLatestBrew(deviceId)
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "获取最近一杯失败")
        }
        body.brew
    }

    suspend fun submitBrewFeedback(
        brewId: String,
        feedback: BrewFeedbackPayload,
        feedbackComment: String? = null,
    ): String? = authenticatedCall {
        val response = api.submitBrewFeedback(
            brewId,
            SubmitBrewFeedbackRequest(
                feedback = feedback,
                feedbackComment = feedbackComment?.takeIf { it.isNotBlank() },
            ),
        )
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "提交反馈失败")
        }
        // Returns null when the response has no brew or no tuning status.
        body.brew?.tuningStatus
    }

    suspend fun brewDevice(deviceId: String, request: BrewRequest): BrewCommandRef = authenticatedCall {
        val response = api.brewDevice(deviceId, request)
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "开始制作失败")
        }
        // The payload, msgId and brewId are required and are checked in that order.
        val payload = body.data
            ?: throw ApiException(response.code(), body.error, "云端未返回制作信息")
        val msgId = payload.msgId
            ?: throw ApiException(response.code(), body.error, "云端未返回命令 ID")
        val brewId = payload.brewId
            ?: throw ApiException(response.code(), body.error, "云端未返回本次出品 ID")
        BrewCommandRef(
            msgId = msgId,
            brewId = brewId,
            shouldPromptFeedback = payload.shouldPromptFeedback ?: true,
            steps = payload.steps.orEmpty(),
        )
    }

    suspend fun resetRecipeToBaseline(deviceId: String, recipeKey: String) {
        authenticatedCall {
            val response = api.resetRecipeToBaseline(deviceId, recipeKey)
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "恢复默认做法失败")
            }
        }
    }

    suspend fun stopDevice(deviceId: String) {
        authenticatedCall {
            val response = api.stopDevice(deviceId)
            val body = response.requireSuccessfulBody()
            if (!body.ok) {
                throw apiFailure(response.code(), body.error, body.message, "停止制作失败")
            }
        }
    }

    suspend fun getCommand(
        msgId: String,
        waitMs: Int = 3000,
        afterProgressEventId: String? = null,
    ): CommandStatusDto = authenticatedCall {
        // waitMs (3000 by default) and afterProgressEventId are passed through to the server
        // without change.
        val response = api.getCommand(msgId, waitMs = waitMs, afterProgressEventId = afterProgressEventId)
        val body = response.requireSuccessfulBody()
        if (!body.ok) {
            throw apiFailure(response.code(), body.error, body.message, "查询命令状态失败")
        }
        // A successful body without a command is still treated as an error.
        body.command ?: throw ApiException(response.code(), body.error, "云端未返回命令状态")
    }

    // Runs the block once more after a forced token refresh if the server answered unauthorized
    internal suspend fun <T> authenticatedCall(block: suspend () -> T): T {
        // Failures of the early refresh are only logged, so the request still goes out with the
        // current token.
        ensureFreshAccessToken()
        return try {
            block()
        } catch (e: ApiException) {
            // Only unauthorized ApiExceptions lead to a refresh. Other errors propagate at once.
            if (!e.isUnauthorized) throw e
            // If no refresher is installed or the forced refresh fails, the original unauthorized
            // error is rethrown.
            if (!refreshAccessToken(force = true)) throw e
            // The block runs at most twice. If the second attempt fails, that error propagates
            // with no further refresh.
            block()
        }
    }

    /**
     * Does nothing unless the token is expiring soon. The refresh is non-forced, and its Boolean
     * result is ignored.
     */
    private suspend fun ensureFreshAccessToken() {
        if (!sessionStore.isAccessTokenExpiringSoon()) return
        runCatching { refreshAccessToken(force = false) }
            .onFailure { error ->
                Log.w("LorviLiaApi", "提前刷新 Citaly token 失败，继续尝试当前 token", error)
            }
    }

    private suspend fun refreshAccessToken(force: Boolean): Boolean {
        // Without an installed refresher, this reports failure instead of throwing.
        val refresher = accessTokenRefresher ?: return false
        return refresher(force)
    }

    /**
     * Private to the repository, so code elsewhere can only catch it as a general Exception.
     */
    private class StaleRefreshSessionException : Exception("登录会话已失效，丢弃过期刷新结果")
}
