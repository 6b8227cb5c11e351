/*
 * Renders the beans screen for its back-stack entry. It passes the shared view model, an auto-add
 * flag read from the entry's arguments, and a callback that opens brew confirmation for a chosen
 * recipe id.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvilia.ui.screen.beans.BeansScreen
import com.lorvilia.viewmodel.AppViewModel

internal class BeansRoute(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing bundle and a missing key both yield false, so the screen auto-adds only when
        // the route set newBean to true.
        val autoAddNew = backStackEntry.arguments?.getBoolean("newBean") ?: false
        BeansScreen(
            viewModel = appViewModel,
            autoAddNew = autoAddNew,
            onStartBrewing = remember(navController) {
                { recipeId -> navController.navigate(NavRoutes.brewConfirmBaseline(recipeId)) }
            }
        )
    }
}
