/*
 * Covers the two ways to add a first machine while signed in with none bound. One is to enter a
 * pair code and name the machine. The other is to set up Wi-Fi over Bluetooth with
 * SimulatedCoffeeMachine and then move on to binding. An AppRule with no pair codes leaves the
 * account without machines.
 */
package com.lorvilia.jobs

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import com.espressif.provisioning.SimulatedCoffeeMachine
import com.lorvilia.R
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in with no machine yet: home offers to add one. */
@RunWith(RobolectricTestRunner::class)
class NewMachineJobsTest {
    @get:Rule
    val app = AppRule(pairCodes = emptyList())

    private fun addMachine(option: Int) {
        app.tap(app.string(R.string.home_add_machine))
        app.tap(app.string(option))
    }

    @Test
    fun bindByPairCodeAndNameTheMachine() {
        addMachine(R.string.device_bind_online_title)
        app.node(app.string(R.string.device_pairing_code_description))
        // The first editable field on this screen takes the pair code.
        app.compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("975310")
        app.tap(app.string(R.string.device_connect_title))
        app.node(app.string(R.string.device_name_prompt))
        // The name field is found by its label text, because the screen holds more than one
        // editable field.
        app.compose.onNode(hasSetTextAction() and hasText(app.string(R.string.device_name_label))).performTextInput("Garage cold brew")
        app.tap(app.string(R.string.button_complete))
        // A server list holding only the new name shows that both the binding and the naming
        // reached the server.
        app.until { runBlocking { app.repository.listDevices() }.map { it.name } == listOf("Garage cold brew") }
        app.node(app.string(R.string.home_greeting_subtitle))
    }

    @Test
    fun wifiSetupOverBluetoothThenOnToBinding() {
        // Resets the simulated machine, so each test starts from a new search.
        SimulatedCoffeeMachine.reset()
        // Grants the Bluetooth runtime permissions up front, so no permission prompt interrupts
        // the flow.
        shadowOf(app.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        addMachine(R.string.device_setup_wifi_title)
        app.tap(app.string(R.string.provisioning_start_search))
        app.tap(SimulatedCoffeeMachine.NAME)
        app.tap(app.string(R.string.provisioning_connect_to_machine, SimulatedCoffeeMachine.NAME))
        app.tap("LorviLia-Home")
        app.node(app.string(R.string.provisioning_password_label))
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("espresso123")
        // No settling here, so the test reaches the connecting screen before the join finishes.
        app.tap(app.string(R.string.provisioning_connect), settle = false)
        // The system back while the machine joins Wi-Fi asks first, as the top bar's back does.
        app.node(app.string(R.string.provisioning_title_connecting_wifi))
        // Sends back through the activity's dispatcher on the UI thread, as the system back does.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.tap(app.string(R.string.provisioning_continueSetup))
        // Continuing after setup leads on to binding, which shows the pair-code screen.
        app.tap(app.string(R.string.provisioning_continue_binding))
        app.node(app.string(R.string.device_pairing_code_description))
    }
}
