/*
 * Binds a device by pair code, passes the new device's id to the caller or shows an error
 * snackbar, then clears the binding flag.
 */
package com.lorvilia.ui.screen.device.add

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lorvilia.R
import com.lorvilia.network.userMessageOr
import com.lorvilia.viewmodel.AppViewModel

internal suspend fun bindDeviceAndReport(
    appViewModel: AppViewModel,
    pairCode: String,
    onBindSuccess: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
    isBinding: MutableState<Boolean>,
) {
    appViewModel.bindDevice(pairCode)
        .onSuccess { device -> onBindSuccess(device.id) }
        .onFailure { throwable ->
            snackbarHostState.showSnackbar(
                throwable.userMessageOr(context.getString(R.string.device_bind_failed)),
            )
        }
    // This runs after either branch, but showSnackbar suspends until the snackbar is dismissed, so
    // on failure the flag stays true while the message is visible.
    isBinding.value = false
}
