package com.lorvilia.navigation

import android.net.Uri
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
        // Both ids are URI-decoded before use. A missing argument decodes to an empty string.
        val deviceId = Uri.decode(entry.arguments?.getString("deviceId") ?: "")
        val recordId = Uri.decode(entry.arguments?.getString("recordId") ?: "")
        val vm = appViewModel
        val nc = navController
        // Back pops only the detail entry and returns to whichever list pushed it.
        RecordDetailScreen(
            deviceId = deviceId,
            recordId = recordId,
            viewModel = vm,
            onNavigateBack = { nc.popBackStack() }
        )
    }
}
