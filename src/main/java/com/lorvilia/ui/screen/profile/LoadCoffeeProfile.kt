/*
 * Runs one coffee-profile fetch through AppViewModel.getCoffeeProfile and writes its Result into
 * three Compose states owned by the caller. The caller therefore decides where those states live
 * and in which coroutine the load runs.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.runtime.MutableState
import com.lorvilia.network.CoffeeProfileResponse
import com.lorvilia.network.userMessageOr
import com.lorvilia.viewmodel.AppViewModel

/**
 * Loads the coffee profile into the screen's states. A failure keeps the profile already shown and
 * sets the error (the server's message, else profileLoadFailedMessage); a success clears the error. The
 * loading flag is lowered however the call ends.
 */
suspend fun loadCoffeeProfile(
    appViewModel: AppViewModel,
    isLoadingCoffeeProfile: MutableState<Boolean>,
    coffeeProfile: MutableState<CoffeeProfileResponse?>,
    coffeeProfileError: MutableState<String?>,
    profileLoadFailedMessage: String,
) {
    // Raised before the request starts, so the UI shows loading for the whole fetch.
    isLoadingCoffeeProfile.value = true
    try {
        appViewModel.getCoffeeProfile()
            .onSuccess {
                coffeeProfile.value = it
                coffeeProfileError.value = null
            }
            .onFailure { coffeeProfileError.value = it.userMessageOr(profileLoadFailedMessage) }
    } finally {
        // Placed in finally, so the flag also drops if getCoffeeProfile throws instead of
        // returning a failure, or if the coroutine is cancelled.
        isLoadingCoffeeProfile.value = false
    }
}
