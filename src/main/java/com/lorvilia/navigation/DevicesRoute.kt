/*
 * Builds the device-list destination. It renders DeviceListScreen with the shared view model and
 * turns the screen's three callbacks into navController pushes for device detail, adding a device
 * and Wi-Fi provisioning.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvilia.ui.screen.device.list.DeviceListScreen
import com.lorvilia.viewmodel.AppViewModel

/**
 * Same wiring as DeviceListRoute: detail, "device_add" and Wi-Fi provisioning with true. Callbacks
 * are remembered per navController.
 */
internal class DevicesRoute(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
) {
    /**
     * remember keeps each lambda the same instance across recompositions, so the screen is not
     * handed new callbacks every time. scope and backStackEntry are not read.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        DeviceListScreen(
            appViewModel = appViewModel,
            onDeviceClick = remember(navController) {
                { device -> navController.navigate(NavRoutes.deviceDetail(device)) }
            },
            onAddDevice = remember(navController) {
                { navController.navigate("device_add") }
            },
            onProvisionWifi = remember(navController) {
                { navController.navigate(NavRoutes.wifiProvisioning(true)) }
            }
        )
    }
}
