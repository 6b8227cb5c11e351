/*
 * Renders the device list with the shared view model and maps its three actions to navigation. A
 * tapped device opens its detail route, add opens the device_add destination, and Wi-Fi
 * provisioning is started with true.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvilia.ui.screen.device.list.DeviceListScreen
import com.lorvilia.viewmodel.AppViewModel

internal class DeviceListRoute(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
) {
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
