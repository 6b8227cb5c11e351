/*
 * Renders the device detail screen for the device id carried in the back-stack entry and turns its
 * four callbacks into navigation. Back pops; rename, Wi-Fi provisioning and record history each
 * push a new destination.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvilia.ui.screen.device.detail.DeviceDetailScreen
import com.lorvilia.viewmodel.AppViewModel

internal class DeviceDetailRoute(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing bundle or key gives an empty id instead of null, and that id is passed on
        // unchanged.
        val deviceId = backStackEntry.arguments?.getString("deviceId").orEmpty()
        DeviceDetailScreen(
            deviceId = deviceId,
            viewModel = appViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
            onRename = remember(navController, deviceId) {
                { navController.navigate(NavRoutes.deviceRename(deviceId)) }
            },
            onNavigateToWifiProvisioning = remember(navController) {
                { navController.navigate(NavRoutes.wifiProvisioning(false)) }
            },
            onViewHistory = remember(navController) {
                { navController.navigate(NavRoutes.RECORD_LIST) }
            }
        )
    }
}
