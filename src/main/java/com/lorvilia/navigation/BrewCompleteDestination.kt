/*
 * Renders the brew completion screen and gives it two callbacks that leave it: one goes home, the
 * other goes to a brew confirmation for a chosen drink type.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.model.DrinkType
import com.lorvilia.ui.screen.brew.BrewCompleteScreen
import com.lorvilia.ui.screen.brew.BrewViewModel
import com.lorvilia.viewmodel.AppViewModel

@Composable
internal fun AnimatedContentScope.BrewCompleteDestination(
    entry: NavBackStackEntry,
    appViewModel: AppViewModel,
    navController: NavHostController,
    brewViewModel: BrewViewModel,
) {
    // Both exits drop the completion screen from the back stack
    val onHome = remember(navController) {
        { navController.navigate("home") { popUpTo("brew_complete") { inclusive = true } } }
    }
    // Builds the confirm route from the chosen drink type through NavRoutes.brewConfirm; remember
    // keyed on navController keeps one lambda instance across recompositions.
    val onBrewConfirm = remember(navController) {
        { drinkType: DrinkType -> navController.navigate(NavRoutes.brewConfirm(drinkType)) { popUpTo("brew_complete") { inclusive = true } } }
    }
    BrewCompleteScreen(appViewModel, onHome, onBrewConfirm, brewViewModel)
}
