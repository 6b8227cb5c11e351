/*
 * Receives WeChat's reply to a login request, turns it into a success or a failure on
 * WechatAuthCallback, and then closes itself. Both a fresh launch and a reused instance route the
 * intent through handleWechatIntent, which hands it to the SDK. The SDK then calls onReq or onResp
 * on this activity. The activity never shows anything, because every path ends in finish.
 */
package com.lorvilia.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorvilia.auth.wechat.WechatAuthCallback
import com.lorvilia.auth.wechat.WechatAuthProvider
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat opens `<package>.wxapi.WXEntryActivity` with its answer to SendAuth.Req. The SDK checks
 * that the intent comes from WeChat and decodes it; the authorization result goes to
 * WechatAuthCallback, where WechatAuthProvider waits for it, and the activity finishes at once.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WechatAuthProvider.appId, true)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newest delivery.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent) {
        // An intent the SDK rejects (not from WeChat, bad checksum) brings no callback.
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val code = resp.code
            // Success needs both ERR_OK and a non-blank code; otherwise the failure message is
            // errStr when it has text, or else a fixed message carrying errCode.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrBlank()) {
                WechatAuthCallback.onAuthorized(code = code, state = resp.state)
            } else {
                WechatAuthCallback.onFailure(
                    message = resp.errStr?.takeIf { it.isNotBlank() } ?: "微信授权未完成（${resp.errCode}）",
                )
            }
        }
        // Every response closes the activity, including ones that are not SendAuth.Resp, which
        // reach neither callback.
        finish()
    }
}
