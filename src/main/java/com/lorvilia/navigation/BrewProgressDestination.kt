/*
 * Composes the brew progress screen and routes its two exits: completion goes to brew_complete,
 * and going home goes to home. Both navigations pop brew_progress inclusively, so neither target
 * keeps the progress screen beneath it.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.brew.BrewProgressScreen
import com.lorvilia.ui.screen.brew.BrewViewModel
import com.lorvilia.viewmodel.AppViewModel

internal class BrewProgressDestination(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
    private val brewViewModel: BrewViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // The entry argument is not read here; the screen gets its state from the view models
        // passed in.
        BrewProgressScreen(
            appViewModel,
            onComplete = { navController.navigate("brew_complete") { popUpTo("brew_progress") { inclusive = true } } },
            onBackHome = { navController.navigate("home") { popUpTo("brew_progress") { inclusive = true } } },
            viewModel = brewViewModel
        )
    }
}
