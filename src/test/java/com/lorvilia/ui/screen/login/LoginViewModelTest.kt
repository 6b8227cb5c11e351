/*
 * Exercises LoginViewModel: which sign-in methods are offered, Google sign-in through
 * GoogleAccountPicker and a real activity-result launcher, WeChat sign-in through WechatAppStandIn
 * and WXEntryActivity, and the failure paths. Each test resets TestBackend and installs
 * WechatAppStandIn before any view model exists. Work that ends off the main thread is awaited by
 * repeatedly idling the main looper until a condition holds. Success shows as a token saved in a
 * fresh LorviLiaRepository. Failure shows as an error message with no result and no saved token.
 */
package com.lorvilia.ui.screen.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvilia.R
import com.lorvilia.TestBackend
import com.lorvilia.auth.GoogleAccountPicker
import com.lorvilia.auth.LoginMethod
import com.lorvilia.auth.WechatAppStandIn
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestBackend.reset()
        // Installed before any LoginViewModel is built, because the view model checks method
        // availability right after construction (the tests wait for isCheckingAvailability to
        // clear).
        WechatAppStandIn.install(app)
    }

    @Test
    fun bothMethodsAreOfferedWithWechatFirstOnlyOnAChineseSystem() {
        val viewModel = LoginViewModel(app)
        awaitUntil { !viewModel.uiState.value.isCheckingAvailability }
        // Robolectric's default locale is not Chinese, so Google is listed before WeChat even
        // though both are available.
        assertEquals(listOf(LoginMethod.GOOGLE, LoginMethod.WECHAT), viewModel.uiState.value.availableMethods)

        // orderedLoginMethods is called directly without a view model, to cover the Chinese-system
        // ordering this environment cannot produce.
        assertEquals(
            listOf(LoginMethod.WECHAT, LoginMethod.GOOGLE),
            orderedLoginMethods(isChineseSystem = true, googleAvailable = true, wechatAvailable = true),
        )
        // An unavailable WeChat is dropped even on a Chinese system, leaving only Google.
        assertEquals(
            listOf(LoginMethod.GOOGLE),
            orderedLoginMethods(isChineseSystem = true, googleAvailable = true, wechatAvailable = false),
        )
    }

    @Test
    fun googleSignInReachesTheBackendAndSavesTheSession() {
        val viewModel = readyViewModel()
        val activity = googleSignInHost(viewModel)
        // Completes the Google activity the host launched, and the launcher's callback passes the
        // result data to handleGoogleSignInResult.
        GoogleAccountPicker.pickAccount(activity, "dana@example.com", "Dana", photoUrl = "https://photos.example/dana.png")

        awaitUntil { viewModel.loginResult.value != null }
        val result = viewModel.loginResult.value!!
        assertEquals(LoginMethod.GOOGLE, result.provider)
        assertEquals("Dana", result.displayName)
        assertEquals("dana@example.com", result.email)
        assertEquals("https://photos.example/dana.png", result.avatarUrl)
        assertFalse(viewModel.uiState.value.isSigningIn)
        val repository = LorviLiaRepository(app)
        // Equal tokens tie the published login result to the session that was actually persisted.
        assertEquals(result.accessToken, repository.savedAccessToken())
        // The saved session is one the backend accepts.
        assertTrue(runBlocking { repository.listDevices() }.isEmpty())
    }

    @Test
    fun wechatResponseCompletesSignInOnlyWithTheRequestState() {
        val viewModel = readyViewModel()
        viewModel.signInWithWechat()
        // Idling runs the main-thread work that hands the auth request to WechatAppStandIn.
        idle()
        assertTrue(viewModel.uiState.value.isSigningIn)
        WechatAppStandIn.takeAuthRequest(app)
        // The first request is taken and discarded, and the reply carries a state that matches no
        // request, which the view model must refuse.
        deliverToEntryActivity(WechatAppStandIn.authorize(app, code = "erin.1", state = "another-attempt"))
        awaitUntil { !viewModel.uiState.value.isSigningIn }
        assertSignedOutWith(viewModel, app.getString(R.string.login_wechat_failed))

        viewModel.signInWithWechat()
        idle()
        // On the second attempt the request's own state is echoed back, so the response is
        // accepted.
        val request = WechatAppStandIn.takeAuthRequest(app)
        assertEquals("snsapi_userinfo", request.scope)
        deliverToEntryActivity(WechatAppStandIn.authorize(app, code = "erin.2", state = request.state))
        awaitUntil { viewModel.loginResult.value != null }
        val result = viewModel.loginResult.value!!
        assertEquals(LoginMethod.WECHAT, result.provider)
        assertEquals("WeChat erin", result.displayName)
        assertEquals(result.accessToken, LorviLiaRepository(app).savedAccessToken())
        assertNull(viewModel.uiState.value.errorMessage)
    }

    @Test
    fun cancelledOrFailedSignInsLeaveTheUserSignedOutWithTheirMessage() {
        val viewModel = readyViewModel()
        viewModel.signInWithWechat()
        idle()
        val request = WechatAppStandIn.takeAuthRequest(app)
        deliverToEntryActivity(WechatAppStandIn.fail(app, BaseResp.ErrCode.ERR_USER_CANCEL, request.state))
        awaitUntil { !viewModel.uiState.value.isSigningIn }
        assertSignedOutWith(viewModel, app.getString(R.string.login_wechat_failed))

        // The error is consumed before each new attempt, so the next assertion sees only that
        // attempt's message.
        viewModel.consumeErrorMessage()
        GoogleAccountPicker.cancel(googleSignInHost(viewModel))
        awaitUntil { !viewModel.uiState.value.isSigningIn }
        assertSignedOutWith(viewModel, app.getString(R.string.login_google_failed))

        // The backend refuses an expired Google id token; its own message reaches the user.
        viewModel.consumeErrorMessage()
        GoogleAccountPicker.pickAccount(
            googleSignInHost(viewModel),
            "frank@example.com",
            "Frank",
            photoUrl = "https://photos.example/frank.png",
            idTokenExpiresAtSeconds = System.currentTimeMillis() / 1000 - 60,
        )
        awaitUntil { !viewModel.uiState.value.isSigningIn }
        // The text here is the backend's own message, not a string resource, so the view model
        // must pass it through unchanged.
        assertSignedOutWith(viewModel, "The Google sign-in has expired, please try again")
    }

    private fun readyViewModel(): LoginViewModel =
        LoginViewModel(app).also { viewModel ->
            awaitUntil { !viewModel.uiState.value.isCheckingAvailability }
        }

    /**
     * Starts Google's sign-in activity through an activity-result launcher, as the login screen does;
     * every result reaches the view model.
     */
    private fun googleSignInHost(viewModel: LoginViewModel): Activity {
        // setup() takes the activity to resumed, and a key-based register call is allowed at that
        // point because it is not tied to the lifecycle.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val launcher = activity.activityResultRegistry.register(
            "google-sign-in",
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> viewModel.handleGoogleSignInResult(result.data) }
        // Every call builds a new activity and launcher, so each sign-in attempt has its own host.
        launcher.launch(viewModel.getGoogleSignInIntent())
        return activity
    }

    private fun deliverToEntryActivity(intent: Intent) {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
        // WXEntryActivity is expected to finish itself while handling the intent in onCreate.
        assertTrue(entry.isFinishing)
    }

    private fun assertSignedOutWith(viewModel: LoginViewModel, message: String) {
        assertEquals(message, viewModel.uiState.value.errorMessage)
        assertNull(viewModel.loginResult.value)
        assertFalse(viewModel.uiState.value.isSigningIn)
        // No failed attempt may leave a saved session behind.
        assertNull(LorviLiaRepository(app).savedAccessToken())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitUntil(condition: () -> Boolean) {
        // The deadline is ten seconds of wall-clock time, because the awaited work runs on other
        // threads and not on the idled looper's clock.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling comes before each check so that callbacks posted to the main thread by
            // background work have run.
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not reached in time" }
            Thread.sleep(10)
        }
    }
}
