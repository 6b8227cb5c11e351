/*
 * Hosts the brew-record list as a navigation destination. It gives RecordListScreen the shared
 * view model and turns a record click into a push of the detail route built from the device id and
 * the record id.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.record.RecordListScreen
import com.lorvilia.viewmodel.AppViewModel

/**
 * 冲煮记录列表页面目标。
 */
internal class RecordListDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) {
    /**
     * Neither scope nor entry is read; the screen takes all its data from appViewModel.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A record click pushes the detail route for both ids. This list stays below it, so Back
        // from the detail returns here.
        RecordListScreen(
            appViewModel = appViewModel,
            onRecordClick = { deviceId, recordId ->
                navController.navigate(NavRoutes.recordDetail(deviceId, recordId))
            }
        )
    }
}
