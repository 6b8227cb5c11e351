/*
 * Builds a signed-in AppViewModel for Robolectric UI tests. It first stores a session and machine
 * bindings through a separate repository, blocking until they are done. It then creates the view
 * model and pumps the main looper until devices have resolved and the current machine's bean
 * request has returned, whether that request succeeded or failed.
 */
package com.lorvilia.ui.screen

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * An AppViewModel started from a saved session of [user] with these machines bound (on the backend
 * stand-in), once it has loaded the machines and the current one's bean as the home and beans
 * routes do. Call it before a compose rule runs: it idles the main looper itself.
 */
fun signedInViewModel(app: Application, user: String, vararg pairCodes: String): AppViewModel {
    runBlocking {
        val repository = LorviLiaRepository(app)
        repository.loginWithGoogle(user)
        pairCodes.forEach { repository.bindDevice(it) }
    }
    val viewModel = AppViewModel(app, null)
    // Any Result ends the wait, success or failure; only null means the request is still
    // outstanding.
    var bean: Result<*>? = null
    awaitMain { viewModel.hasResolvedDevices.value }
    viewModel.viewModelScope.launch { bean = viewModel.refreshCurrentDeviceBean() }
    awaitMain { bean != null }
    return viewModel
}

private fun awaitMain(condition: () -> Boolean) {
    // Polls against a ten-second deadline, idling Robolectric's paused main looper on each round
    // so that posted work and main-dispatched coroutines run. The short sleep gives background
    // threads time between rounds, and check throws "timed out" once the deadline passes.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
