/*
 * Wires the drink detail screen, for the id read from the back stack entry, to edit, brew-confirm
 * and back navigation.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.model.DrinkType
import com.lorvilia.ui.screen.favorites.DrinkDetailScreen

@Composable
internal fun AnimatedContentScope.DrinkDetailDestination(
    entry: NavBackStackEntry,
    navController: NavHostController,
) {
    val drinkId = entry.arguments?.getLong("drinkId") ?: 0L
    // Keyed on drinkId too, since the lambda captures it and must be rebuilt if the id changes.
    val onEdit = remember(navController, drinkId) {
        { navController.navigate(NavRoutes.drinkEdit(drinkId)) }
    }
    val onBrewConfirm = remember(navController) {
        { drinkType: DrinkType -> navController.navigate(NavRoutes.brewConfirm(drinkType)) }
    }
    // Back pops this entry off the stack.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    DrinkDetailScreen(drinkId, onEdit, onBrewConfirm, onBack)
}
