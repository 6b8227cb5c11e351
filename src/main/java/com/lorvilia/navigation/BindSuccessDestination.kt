/*
 * Shows the bind-success screen for the device code in the back-stack entry and returns to the
 * home route when the screen reports completion.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.device.bind.BindSuccessScreen
import com.lorvilia.viewmodel.AppViewModel

/** 设备绑定成功页面目标。完成后跳转到主页。 */
internal class BindSuccessDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val deviceCode = entry.arguments?.getString("deviceCode") ?: ""  // 从路由参数中取出设备编号
        // On completion, every entry above an existing home entry is cleared while home itself is
        // kept, and launchSingleTop stops a second home copy being stacked.
        BindSuccessScreen(
            deviceId = deviceCode,
            appViewModel = appViewModel,
            onCompleted = { navController.navigate("home") { popUpTo("home") { inclusive = false }; launchSingleTop = true } }
        )
    }
}
