/*
 * Drives WifiProvisioningViewModel through search, confirm, connect, network choice and password
 * entry against SimulatedCoffeeMachine. Time passes only when the tests idle Robolectric's main
 * looper for set spans. Each test starts from a reset machine and a fresh view model with an empty
 * SavedStateHandle. The shared helper stops once the first listed network is selected. Each test
 * then asserts the final WifiProvisioningState: success, an auth error recovered through
 * editSubmittedPassword, or ResultUnavailable once the machine stops answering.
 */
package com.lorvilia.ui.screen.device.provisioning

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.espressif.provisioning.SimulatedCoffeeMachine
import com.lorvilia.provisioning.WifiAuth
import com.lorvilia.provisioning.WifiNetwork
import com.lorvilia.provisioning.WifiProvisioningError
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The provisioning flow through WifiProvisioningViewModel and EspBleProvisioningClient, against the
 * simulated machine of the ESP library stand-in (stubs/esp).
 */
@RunWith(RobolectricTestRunner::class)
class WifiProvisioningViewModelTest {
    private lateinit var model: WifiProvisioningViewModel

    @Before
    fun setUp() {
        // The machine's state lives outside any one test, and one test sets answering to false, so
        // it is reset before each model is built.
        SimulatedCoffeeMachine.reset()
        model = WifiProvisioningViewModel(ApplicationProvider.getApplicationContext(), SavedStateHandle())
    }

    private fun advance(millis: Long) {
        // idleFor moves the main looper's clock forward by millis and runs everything scheduled up
        // to then, so delays and timeouts in the model elapse only through this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Search, confirm and connect: returns the machine's home network from the Wi-Fi list. */
    private fun connectAndPickHomeNetwork(): WifiNetwork {
        model.showSearch()
        advance(1_000)
        // single() fails the test unless exactly one machine was listed after one second of
        // scanning.
        val machine = model.machines.value.single()
        assertEquals(SimulatedCoffeeMachine.NAME, machine.name)
        model.confirm(machine)
        // Past the 20 s discovery timeout: confirming stopped discovery, so it stays confirming.
        advance(25_000)
        assertEquals(WifiProvisioningState.ConfirmingDevice(machine), model.state.value)
        model.connectSelected(machine)
        advance(2_000)
        // The cast throws unless connecting reached SelectingWifi within two seconds.
        val networks = (model.state.value as WifiProvisioningState.SelectingWifi).networks
        // The list order is fixed, so first() is always the WPA2_PSK network that the tests then
        // use as home.
        assertEquals(
            listOf(WifiAuth.WPA2_PSK, WifiAuth.OPEN, WifiAuth.UNSUPPORTED),
            networks.map { it.auth },
        )
        // also(model::select) selects the network and still returns it to the caller.
        return networks.first().also(model::select)
    }

    @Test
    fun searchToSuccess() {
        val home = connectAndPickHomeNetwork()
        model.submitPassword(ssid = home.ssid, password = "espresso123")
        advance(10_000)
        // Success carries the network name, so home.ssid must be "LorviLia-Home" for this to hold.
        assertEquals(WifiProvisioningState.Success("LorviLia-Home"), model.state.value)
    }

    @Test
    fun wrongPasswordEndsInAuthErrorAndCanBeRetried() {
        val home = connectAndPickHomeNetwork()
        model.submitPassword(ssid = home.ssid, password = "latte-wrong")
        advance(10_000)
        // A password other than the one the success test uses ends in WifiAuthFailed, not in a
        // generic error.
        assertEquals(WifiProvisioningState.Error(WifiProvisioningError.WifiAuthFailed), model.state.value)

        // The error's "re-enter password" action.
        model.editSubmittedPassword()
        assertEquals(WifiProvisioningState.EnteringPassword(home), model.state.value)
        model.submitPassword(ssid = home.ssid, password = "espresso123")
        advance(10_000)
        assertEquals(WifiProvisioningState.Success("LorviLia-Home"), model.state.value)
    }

    @Test
    fun machineThatStopsAnsweringEndsInError() {
        val home = connectAndPickHomeNetwork()
        model.submitPassword(ssid = home.ssid, password = "espresso123")
        // One second in, the model is still in the CONNECTING_ROUTER phase, so the machine goes
        // silent mid-connection.
        advance(1_000)
        assertEquals(
            WifiProvisioningState.ConnectingWifi(WifiConnectionPhase.CONNECTING_ROUTER),
            model.state.value,
        )
        SimulatedCoffeeMachine.answering = false
        // Ninety seconds lets the model's waiting run out, and silence is reported as
        // ResultUnavailable, not as an auth failure.
        advance(90_000)
        assertEquals(WifiProvisioningState.Error(WifiProvisioningError.ResultUnavailable), model.state.value)
    }
}
