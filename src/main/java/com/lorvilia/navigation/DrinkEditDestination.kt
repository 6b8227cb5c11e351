/*
 * Shows the drink edit screen for the id in the back stack entry, with a back callback that pops
 * this destination.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.favorites.DrinkEditScreen

@Composable
internal fun AnimatedContentScope.DrinkEditDestination(
    entry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Cached so the edit screen receives the same lambda instance on each recomposition.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // As in DrinkDetailDestination, a missing argument falls back to 0L.
    val drinkId = entry.arguments?.getLong("drinkId") ?: 0L
    DrinkEditScreen(onBack, drinkId)
}
