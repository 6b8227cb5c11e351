/*
 * Refreshes the coffee profile: updates device context from the user, then reloads through
 * loadCoffeeProfile, keeping a refreshing flag raised throughout.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.runtime.MutableState
import com.lorvilia.network.CoffeeProfileResponse
import com.lorvilia.viewmodel.AppViewModel

suspend fun refreshCoffeeProfile(
    appViewModel: AppViewModel,
    isRefreshingCoffeeProfile: MutableState<Boolean>,
    isLoadingCoffeeProfile: MutableState<Boolean>,
    coffeeProfile: MutableState<CoffeeProfileResponse?>,
    coffeeProfileError: MutableState<String?>,
    profileLoadFailedMessage: String
) {
    // Raised before the first suspending call so the refreshing state shows for its whole wait.
    isRefreshingCoffeeProfile.value = true
    try {
        // The refresh result is ignored; the profile is reloaded either way.
        appViewModel.refreshDeviceContextFromUser(refreshBeanStatus = false)
        loadCoffeeProfile(
            appViewModel = appViewModel,
            isLoadingCoffeeProfile = isLoadingCoffeeProfile,
            coffeeProfile = coffeeProfile,
            coffeeProfileError = coffeeProfileError,
            profileLoadFailedMessage = profileLoadFailedMessage
        )
    } finally {
        // Runs even if either call throws, so the flag never stays stuck true.
        isRefreshingCoffeeProfile.value = false
    }
}
