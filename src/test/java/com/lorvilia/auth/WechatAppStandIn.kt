/*
 * Lets tests run the whole WeChat sign-in round trip. Calls follow a fixed order: install before
 * the app sends its request, takeAuthRequest once the app has started WeChat, then authorize or
 * fail. The intent they return is handed to WXEntryActivity.
 */
package com.lorvilia.auth

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.lorvilia.auth.wechat.WechatAuthProvider
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the WeChat app on the device, which cannot be had here. [install] puts the package
 * com.tencent.mm on Robolectric's package manager as the SDK expects to find it: signed with the
 * certificate the SDK checks for (read from the SDK itself) and carrying the OPEN_SDK_VERSION
 * metadata. [takeAuthRequest] reads the SendAuth.Req that the SDK's sendReq started WeChat with;
 * [authorize] and [fail] answer it as WeChat does, through the SDK's own message channel
 * (MMessageActV2, with the checksum and token extra that handleIntent verifies), and return the
 * intent for the app's WXEntryActivity.
 */
object WechatAppStandIn {
    private const val PACKAGE = "com.tencent.mm"

    fun install(application: Application) {
        // Reads the SDK's private signature constant by reflection. The installed package then
        // carries whatever certificate this SDK build checks for.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }
            .get(null) as String
        shadowOf(application.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature(signature))
                applicationInfo = ApplicationInfo().apply {
                    packageName = PACKAGE
                    // Sets the version metadata to the SDK's own level, so the installed package
                    // matches the SDK the app is built with.
                    metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT) }
                }
            },
        )
    }

    fun takeAuthRequest(application: Application): SendAuth.Req {
        // Robolectric's nextStartedActivity takes the intent out of its queue, so this works once
        // per request and only after the app has started WeChat.
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(PACKAGE, intent.component?.packageName)
        // Rebuilds the request from the intent's extras, which gives the test the state value the
        // app generated, so an answer can echo it.
        return SendAuth.Req(intent.extras)
    }

    fun authorize(application: Application, code: String, state: String?): Intent =
        respond(
            application,
            SendAuth.Resp().apply {
                errCode = BaseResp.ErrCode.ERR_OK
                this.code = code
                // The state is passed through unchanged; callers pass the request's state so that
                // the answer matches it.
                this.state = state
            },
        )

    /**
     * Builds an answer with an error code and no auth code, as for a sign-in that was declined or
     * failed.
     */
    fun fail(application: Application, errCode: Int, state: String?): Intent =
        respond(
            application,
            SendAuth.Resp().apply {
                this.errCode = errCode
                this.state = state
            },
        )

    private fun respond(application: Application, resp: SendAuth.Resp): Intent {
        // Holds the intent that the SDK tries to start; the wrapper keeps it instead of launching
        // it.
        var sent: Intent? = null
        // WeChat sends from its own package; the message channel signs the sender's package name.
        val wechat = object : ContextWrapper(application) {
            override fun getPackageName(): String = PACKAGE

            override fun startActivity(intent: Intent) {
                sent = intent
            }
        }
        val args = MMessageActV2.Args().apply {
            targetPkgName = application.packageName
            // Uses the app's own WechatAuthProvider.appId, so the message names the app that is
            // receiving it.
            content = "weixin://sendresp?appid=${WechatAuthProvider.appId}"
            // Fills a new bundle with the response's fields.
            bundle = Bundle().also(resp::toBundle)
            // Started directly rather than through a PendingIntent.
            launchMode = 0
        }
        // send returning false means no message was built or sent, so the check fails here, before
        // sent is read.
        check(MMessageActV2.send(wechat, args)) { "WeChat stand-in could not address the app" }
        // checkNotNull fails if the SDK never called startActivity. The token extra is added as
        // the description above says handleIntent verifies.
        return checkNotNull(sent).putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }
}
