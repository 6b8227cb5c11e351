/*
 * Shows the device rename screen for the device id in the back-stack entry and returns to the
 * previous screen by popping this entry.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.device.rename.RenameDeviceScreen
import com.lorvilia.viewmodel.AppViewModel

/** 设备重命名页面目标。 */
internal class RenameDeviceDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing argument or a null arguments bundle yields an empty id, which is passed on
        // unchanged.
        val deviceId = entry.arguments?.getString("deviceId") ?: ""
        RenameDeviceScreen(
            deviceId = deviceId,
            appViewModel = appViewModel,
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
