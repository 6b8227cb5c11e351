package com.lorvilia.ui.screen.device.detail

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.TestBackend
import com.lorvilia.model.DeviceRole
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDetailScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Robolectric's main looper runs the network replies only when idled, which waitUntil does not
     * do, so this polls and idles until the condition holds.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met within 30 s" }
            Thread.sleep(50)
            rule.waitForIdle()
        }
    }

    @Test
    fun ownerRevokesAMemberThenHandsTheMachineOverAndLeaves() {
        TestBackend.reset()
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking {
            val repository = LorviLiaRepository(app)
            repository.loginWithWechat("bob.1")
            repository.bindDevice("246810")
            repository.loginWithWechat("carol.1")
            repository.bindDevice("246810")
            repository.loginWithWechat("dave.1")
            repository.bindDevice("246810")
            repository.loginWithWechat("bob.2")
        }
        val viewModel = AppViewModel(app, sessionRefresher = null)
        var left = false
        rule.setContent {
            DeviceDetailScreen(
                deviceId = "lv-espresso-01",
                viewModel = viewModel,
                onBack = { left = true },
                onRename = {},
                onNavigateToWifiProvisioning = {},
                onViewHistory = {},
            )
        }
        awaitUntil { rule.onAllNodesWithText("WeChat carol").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Remove").onFirst().performScrollTo().performClick()
        rule.onAllNodesWithText("Remove").onLast().performClick()
        awaitUntil { rule.onAllNodesWithText("WeChat carol").fetchSemanticsNodes().isEmpty() }

        // An owner leaving a member behind must first name the next owner.
        rule.onNodeWithText("Unbind machine").performScrollTo().performClick()
        // Once the members are checked, the dialog lists dave beside his row on the page.
        awaitUntil { rule.onAllNodesWithText("WeChat dave").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("Transfer and unbind").assertIsNotEnabled()
        rule.onAllNodesWithText("WeChat dave").onLast().performClick()
        rule.onNodeWithText("Transfer and unbind").performClick()
        awaitUntil { left }
        assertEquals(emptyList<String>(), viewModel.devices.value.map { it.id })
        val dave = runBlocking {
            LorviLiaRepository(app).run {
                loginWithWechat("dave.2")
                listDeviceMembers("lv-espresso-01").single()
            }
        }
        assertEquals(DeviceRole.OWNER, dave.role)
    }
}
