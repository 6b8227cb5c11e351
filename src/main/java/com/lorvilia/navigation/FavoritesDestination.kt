/*
 * Shows the favorites list, opening the detail route for a tapped drink id or popping back.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.favorites.FavoritesScreen

@Composable
internal fun AnimatedContentScope.FavoritesDestination(
    entry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Each tap pushes a new detail entry built by NavRoutes.drinkDetail, so back from there
    // returns to this list.
    val onDrinkClick = remember(navController) { { id: Long -> navController.navigate(NavRoutes.drinkDetail(id)) } }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    FavoritesScreen(onDrinkClick, onBack)
}
