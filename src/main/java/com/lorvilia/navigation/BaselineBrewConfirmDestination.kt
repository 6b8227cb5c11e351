/*
 * Renders the brew confirmation screen for a baseline recipe. It reads the recipe id from the
 * back-stack entry and passes a null drink type. Starting moves on to brew_progress; cancelling
 * pops back.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.brew.BrewConfirmScreen
import com.lorvilia.ui.screen.brew.BrewViewModel
import com.lorvilia.viewmodel.AppViewModel

internal class BaselineBrewConfirmDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
    private val brewViewModel: BrewViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry,
    ) {
        // The recipe id is null when the argument is absent, and it is passed to the screen
        // unchanged in that case.
        val recipeId = backStackEntry.arguments?.getString("recipeId")
        // Starting pops brew_confirm_baseline inclusively, so this entry itself is removed and
        // pressing back on the progress screen skips the confirmation.
        BrewConfirmScreen(
            appViewModel,
            drinkType = null,
            baselineRecipeId = recipeId,
            onStart = { navController.navigate("brew_progress") { popUpTo("brew_confirm_baseline/{recipeId}") { inclusive = true } } },
            onCancel = { navController.popBackStack() },
            viewModel = brewViewModel
        )
    }
}
