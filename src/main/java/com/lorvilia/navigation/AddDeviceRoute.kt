/*
 * Adapts the add-device screen to navigation. Invoking it renders AddDeviceScreen with the shared
 * view model. Back does a plain pop, and success goes to the bind-success destination for the
 * returned device code.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvilia.ui.screen.device.add.AddDeviceScreen
import com.lorvilia.viewmodel.AppViewModel

internal class AddDeviceRoute(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AddDeviceScreen(
            viewModel = appViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
            onSuccess = remember(navController) {
                { deviceCode ->
                    navController.navigate(NavRoutes.bindSuccess(deviceCode)) {
                        // Removes the add flow, itself included, from the back stack, so pressing
                        // back on the success screen does not reopen it.
                        popUpTo("device_add") { inclusive = true }
                    }
                }
            }
        )
    }
}
