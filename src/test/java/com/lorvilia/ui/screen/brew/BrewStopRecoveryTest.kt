/*
 * Rebuilds a BrewViewModel from a SavedStateHandle shaped like the one a running latte leaves
 * behind, then checks how a saved stop request resumes. The app is marked as backgrounded before
 * recovery, so no polling starts, and Robolectric's paused main looper is advanced with idleFor to
 * run the stop-confirmation timeout. A stop requested 60 s earlier has 30 s left of its 90 s
 * window. An accepted stop needs no waiting. A stop sent just before recreation is restored as
 * awaiting the device.
 */
package com.lorvilia.ui.screen.brew

import android.app.Application
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.TestBackend
import com.lorvilia.model.BrewState
import com.lorvilia.viewmodel.AppViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A brew whose stop was requested before the app was recreated, rebuilt from its saved state. */
@RunWith(RobolectricTestRunner::class)
class BrewStopRecoveryTest {
    private lateinit var app: AppViewModel

    @Before
    fun setUp() {
        // Any request goes to the loopback stand-in, never to the app's own host.
        TestBackend.reset()
        app = AppViewModel(ApplicationProvider.getApplicationContext<Application>(), null)
    }

    /**
     * All keys share the brew. prefix; extra entries are added on top, so each test sets only the
     * stop fields it needs.
     */
    private fun savedBrew(extra: Map<String, Any> = emptyMap()) =
        SavedStateHandle(
            mapOf(
                "brew.device_id" to "d1",
                "brew.device_name" to "Kitchen",
                "brew.msg_id" to "m1",
                "brew.brew_id" to "b1",
                "brew.drink_type" to "LATTE",
                "brew.plan_actions" to arrayListOf("grind_beans", "brew_espresso", "dispense_hot_milk"),
            ) + extra,
        )

    /**
     * The same handle can be recovered twice, as the last test does, to act out a recreation.
     */
    private fun recovered(handle: SavedStateHandle): BrewViewModel {
        // In the background no command polling starts, so nothing goes to the network.
        return BrewViewModel(handle).apply {
            onAppForegroundChanged(inForeground = false, appViewModel = app)
            recoverActiveBrew(app)
        }
    }

    @Test
    fun unconfirmedStopGivesUpNinetySecondsAfterItWasRequested() {
        val brew = recovered(savedBrew(mapOf("brew.stop_requested_at" to System.currentTimeMillis() - 60_000L)))
        // The restored brew is in progress with the saved latte plan as its steps.
        val progress = (brew.brewState.value as BrewState.InProgress).progress
        assertEquals(listOf("grind_beans", "brew_espresso", "dispense_hot_milk"), progress.steps.map { it.action })
        assertEquals(StopRequestState.AwaitingDevice, brew.stopRequestState.value)
        // Thirty of the ninety seconds are left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(StopRequestState.AwaitingDevice, brew.stopRequestState.value)
        // After 29 + 2 = 31 s, the remaining 30 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(StopRequestState.ConfirmationUnavailable, brew.stopRequestState.value)
    }

    @Test
    fun acceptedStopIsShownWithoutWaiting() {
        // The accepted flag wins even though a requested-at of 0 lies far outside the window;
        // after 100 s the state is still Accepted.
        val brew = recovered(savedBrew(mapOf("brew.stop_accepted" to true, "brew.stop_requested_at" to 0L)))
        assertTrue(brew.brewState.value is BrewState.InProgress)
        assertEquals(StopRequestState.Accepted, brew.stopRequestState.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        assertEquals(StopRequestState.Accepted, brew.stopRequestState.value)
    }

    @Test
    fun stopRequestedBeforeTheAppIsRecreatedIsAwaitedAfterwards() {
        val handle = savedBrew()
        val first = recovered(handle)
        // stopBrewing leaves its request in the shared handle, and the second recovery reads it
        // back.
        first.stopBrewing(app)
        assertEquals(StopRequestState.Requesting, first.stopRequestState.value)
        // The main looper has not run yet, so the machine's answer has not arrived.
        assertEquals(StopRequestState.AwaitingDevice, recovered(handle).stopRequestState.value)
    }
}
