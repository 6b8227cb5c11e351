package com.lorvilia.jobs

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.MainActivity
import com.lorvilia.TestBackend
import com.lorvilia.auth.LoginMethod
import com.lorvilia.auth.WechatAppStandIn
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.stubs.backend.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Pair codes of the backend stand-in's machines. */
const val KITCHEN = "246810"
const val OFFICE = "135790"

/**
 * The app as the launcher starts it: the backend stand-in reset and the WeChat app installed; then
 * (unless [user] is null) [pairCodes] bound by [user], then by each of [members] (WeChat users),
 * and the session of [user]'s Google sign-in saved as a sign-in leaves it; then MainActivity
 * launched.
 */
class AppRule(
    private val user: String? = "ana",
    private val pairCodes: List<String> = listOf(KITCHEN),
    private val members: List<String> = emptyList(),
) : TestRule {
    /**
     * Composition coroutines queue on a standard test dispatcher that the clock below runs on the
     * main thread, as the app's run there; the default unconfined one would resume them on OkHttp's
     * threads.
     */
    val compose = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repository by lazy { LorviLiaRepository(app) }
    lateinit var backend: BackendStandIn

    private val seed = object : ExternalResource() {
        override fun before() {
            backend = TestBackend.reset()
            // The default view-model factory keeps the first Application it met in a static field;
            // each Robolectric test has a new one (a device has one per process).
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            WechatAppStandIn.install(app)
            // Per-app locales outlive a Robolectric test; each start follows the system language.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
            if (user == null) return
            runBlocking {
                repository.loginWithGoogle(user)
                pairCodes.forEach { repository.bindDevice(it) }
                members.forEach { member ->
                    repository.loginWithWechat("$member.1")
                    pairCodes.forEach { repository.bindDevice(it) }
                }
                repository.loginWithGoogle(user)
            }
            repository.saveLoginMethod(LoginMethod.GOOGLE)
        }
    }

    /** Time moves only in [until], so polling loops never keep the test from being idle. */
    private val manualClock = object : ExternalResource() {
        override fun before() {
            compose.mainClock.autoAdvance = false
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(seed).around(compose).around(manualClock).apply(base, description)

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Runs the app (main looper, its clock, Compose frames) until [condition] holds. */
    fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "condition not reached in time on:\n" + runCatching { compose.onRoot(useUnmergedTree = true).printToString() }.getOrNull()
            }
            step()
            Thread.sleep(5)
        }
    }

    /** 50 ms of the app's time: the main looper's tasks and clock, and Compose's frames and effects. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.mainClock.advanceTimeBy(50)
    }

    /** Waits for a node with this text (or content description) and returns the first one. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val matcher = hasText(text, substring) or hasContentDescription(text, substring)
        until { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher, useUnmergedTree = true).onFirst()
    }

    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    /** Taps the first node with this text. */
    fun tap(text: String, substring: Boolean = false) = tap(node(text, substring))

    /** Taps [node], then runs the app for a second, so a screen it opens has finished coming in. */
    fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        repeat(20) { step() }
    }
}
