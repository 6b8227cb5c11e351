package com.lorvilia.jobs

import androidx.compose.ui.test.isToggleable
import com.lorvilia.R
import com.lorvilia.auth.GoogleAccountPicker
import com.lorvilia.auth.WechatAppStandIn
import com.lorvilia.wxapi.WXEntryActivity
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A first start with no saved session: splash, then login. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    @get:Rule
    val app = AppRule(user = null)

    private fun agreeAndTap(method: Int) {
        app.node(app.string(R.string.login_legal_agreement))
        app.tap(app.compose.onNode(isToggleable()))
        app.tap(app.string(method))
    }

    @Test
    fun googleSignInOpensHomeWithASavedSession() {
        agreeAndTap(R.string.login_with_google)
        GoogleAccountPicker.pickAccount(app.compose.activity, "dana@example.com", "Dana", "https://photos.example/dana.png")
        app.node(app.string(R.string.home_no_device_title))
        assertNotNull(app.repository.savedAccessToken())
    }

    @Test
    fun wechatSignInCompletesThroughWXEntryActivity() {
        agreeAndTap(R.string.login_with_wechat)
        app.until { shadowOf(app.app).peekNextStartedActivity() != null }
        val request = WechatAppStandIn.takeAuthRequest(app.app)
        Robolectric.buildActivity(
            WXEntryActivity::class.java,
            WechatAppStandIn.authorize(app.app, code = "erin.1", state = request.state),
        ).create()
        app.node(app.string(R.string.home_no_device_title))
        app.tap(app.string(R.string.profile))
        app.node("WeChat erin")
    }

    @Test
    fun termsAndPrivacyOpenFromLoginInEitherLanguage() {
        app.tap(app.string(R.string.login_terms))
        app.node("These Terms govern", substring = true)
        app.tap(app.string(R.string.legal_switch_to_chinese))
        app.node("用户服务协议")
        app.tap(app.string(R.string.legal_back))
        app.tap(app.string(R.string.login_privacy))
        app.node("To provide account and coffee-machine services", substring = true)
    }
}
