/*
 * Implements AuthProvider for WeChat login: it checks that an app id is set and that the WeChat
 * app is installed, then gets an authorization code. To do so it sends a SendAuth request and
 * waits for the first outcome on WechatAuthCallback.results. A random state string ties the reply
 * to its request. requestAuthorizationCode stays suspended until something calls
 * WechatAuthCallback.onAuthorized or onFailure.
 */
package com.lorvilia.auth.wechat

import android.content.Context
import com.lorvilia.auth.AuthProvider
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

class WechatAuthProvider(
    context: Context,
) : AuthProvider {
    private val appContext = context.applicationContext
    /**
     * The app id comes from the companion object, so every instance registers the same id.
     */
    private val api: IWXAPI = WXAPIFactory.createWXAPI(appContext, appId, true).apply {
        registerApp(appId)
    }

    override suspend fun isAvailable(): Boolean =
        appId.isNotBlank() && api.isWXAppInstalled

    override fun unavailableReason(): String = when {
        appId.isBlank() -> "微信登录未配置"
        !api.isWXAppInstalled -> "未安装微信"
        else -> "微信暂不可用"
    }

    /**
     * Problems such as a missing app, failed registration, a failure outcome or a state mismatch
     * come back as Result.failure instead of being thrown.
     */
    suspend fun requestAuthorizationCode(): Result<String> = runCatching {
        if (!api.isWXAppInstalled) throw IllegalStateException("未安装微信")
        if (!api.registerApp(appId)) throw IllegalStateException("微信服务注册失败")
        coroutineScope {
            val state = UUID.randomUUID().toString()
            // Subscribe before sending the request so the callback cannot be missed
            val callback = async(start = CoroutineStart.UNDISPATCHED) {
                // Only the first outcome after subscribing is taken, so a reply carrying another
                // state ends this call with the mismatch error.
                val result = WechatAuthCallback.results.first().getOrThrow()
                if (result.state != state) throw IllegalStateException("微信登录校验失败，请重试")
                result.code
            }
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = state
            }
            // When sending fails no reply will come, so the pending wait is cancelled before the
            // error is thrown.
            if (!api.sendReq(req)) {
                callback.cancel()
                throw IllegalStateException("无法唤起微信授权")
            }
            callback.await()
        }
    }

    override suspend fun signOut() {
    }

    companion object {
        // 微信开放平台移动应用 AppID
        val appId = "YOUR_WECHAT_APP_ID"
    }
}
