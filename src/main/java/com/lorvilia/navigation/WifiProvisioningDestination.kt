/*
 * Shows the Wi-Fi provisioning screen in new-device or re-provisioning mode, chosen from the
 * entry's newDevice flag. Back pops this entry, and continuing pushes the device_add route on top.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.device.provisioning.WifiProvisioningScreen

/** WiFi 配网（新设备/重配网）页面目标。 */
internal class WifiProvisioningDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both fallbacks give true: getBoolean's default covers an absent key, and the elvis
        // covers a null bundle.
        WifiProvisioningScreen(
            onNavigateBack = { navController.popBackStack() },
            // 缺少参数时按新设备处理
            isNewDevice = entry.arguments?.getBoolean("newDevice", true) ?: true,
            onContinueBinding = { navController.navigate("device_add") }
        )
    }
}
