/*
 * Shows the record list for a second route with identical behaviour. RecordListScreen reads from
 * the shared view model, and a click on a record navigates to the detail route for that device and
 * record.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.record.RecordListScreen
import com.lorvilia.viewmodel.AppViewModel

internal class RecordsDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController
) {
    /**
     * The onRecordClick lambda is not remembered, so a new instance is passed on every
     * recomposition.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Same wiring as RecordListDestination: the detail route is pushed on top, keeping this
        // list on the back stack.
        RecordListScreen(
            appViewModel = appViewModel,
            onRecordClick = { deviceId, recordId ->
                navController.navigate(NavRoutes.recordDetail(deviceId, recordId))
            }
        )
    }
}
