/*
 * Shows the record detail screen for the device id and record id taken from the back-stack entry,
 * together with the shared app view model, and handles Back by popping this entry.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.record.RecordDetailScreen
import com.lorvilia.viewmodel.AppViewModel

/** 冲煮记录详情页面目标。 */
internal class RecordDetailDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Navigation has already decoded both ids. A missing argument becomes an empty string.
        val deviceId = entry.arguments?.getString("deviceId") ?: ""
        val recordId = entry.arguments?.getString("recordId") ?: ""
        // Empty ids from missing arguments are passed through unchanged, so the screen receives
        // them as ordinary strings.
        RecordDetailScreen(
            deviceId = deviceId,
            recordId = recordId,
            appViewModel = appViewModel,
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
