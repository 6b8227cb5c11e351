package com.lorvilia.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import com.lorvilia.R
import com.lorvilia.model.DeviceRole
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two machines, the kitchen espresso current; carol and dave use both too. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @get:Rule
    val app = AppRule(pairCodes = listOf(KITCHEN, OFFICE), members = listOf("carol", "dave"))

    private fun serverDevices() = runBlocking { app.repository.listDevices() }

    private fun tapLast(text: String) = app.tap(app.node(text).let { app.compose.onAllNodesWithText(text).onLast() })

    private fun openMachines() {
        app.node(app.string(R.string.home_switch_machine))
        app.tap(app.string(R.string.device_manage))
        app.node(app.string(R.string.device_other_section))
    }

    @Test
    fun homeSwitchesTheCurrentMachineAndTheListShowsIt() {
        app.tap(app.string(R.string.device_switch))
        app.node(app.string(R.string.device_select_title))
        app.tap("Office drip")
        app.until { serverDevices().single { it.isCurrent }.name == "Office drip" }
        openMachines()
        val top = { text: String -> app.node(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Office drip") < top(app.string(R.string.device_other_section)))
        assertTrue(top(app.string(R.string.device_other_section)) < top("Kitchen espresso"))
    }

    @Test
    fun renameFromTheMachineDetail() {
        openMachines()
        app.tap("Kitchen espresso")
        app.tap(app.string(R.string.device_rename))
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Espresso bar")
        app.tap(app.string(R.string.device_save))
        app.until { serverDevices().any { it.name == "Espresso bar" } }
        app.node("Espresso bar")
    }

    @Test
    fun detailManagesPeopleAndUnbinds() {
        openMachines()
        app.tap("Kitchen espresso")
        app.node(app.string(R.string.device_capabilities_title))
        app.node("WeChat carol")
        app.tap(app.string(R.string.device_remove))
        tapLast(app.string(R.string.device_confirm_remove))
        app.until { !app.shows("WeChat carol") }
        app.tap(app.string(R.string.device_transfer_ownership))
        tapLast("WeChat dave")
        app.tap(app.string(R.string.device_confirm_transfer))
        app.until { serverDevices().single { it.name == "Kitchen espresso" }.role == DeviceRole.MEMBER }
        app.tap(app.string(R.string.device_unbind_action))
        tapLast("Office drip")
        app.tap(app.string(R.string.device_confirm_unbind))
        app.until { serverDevices().map { it.name } == listOf("Office drip") }
        app.until { serverDevices().single().isCurrent }
    }
}
