/*
 * Shows the brew confirmation screen for a drink type taken from the route argument, or leaves at
 * once if that argument cannot be resolved. The name is mapped to a DrinkType constant. On success
 * the screen is composed with the shared brew and app view models. On failure an effect clears the
 * pending confirmation and pops the back stack.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.model.DrinkType
import com.lorvilia.ui.screen.brew.BrewConfirmScreen
import com.lorvilia.ui.screen.brew.BrewViewModel
import com.lorvilia.viewmodel.AppViewModel

internal class BrewConfirmDestination(
    private val brewViewModel: BrewViewModel,
    private val navController: NavHostController,
    private val appViewModel: AppViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry,
    ) {
        val drinkTypeName = backStackEntry.arguments?.getString("drinkType")
        val drinkType = drinkTypeName?.let {
            // valueOf throws for an unknown name, and runCatching turns that into null. A
            // misspelled name therefore takes the same exit path as a missing one.
            runCatching { DrinkType.valueOf(it) }.getOrNull()
        }
        if (drinkType == null) {
            // Missing or unknown drink type: drop the pending confirmation and leave the screen.
            LaunchedEffect(drinkTypeName) {
                brewViewModel.clearPendingConfirmation()
                navController.popBackStack()
            }
        } else {
            // Starting pops brew_confirm inclusively, so going back from progress does not return
            // to this confirmation.
            BrewConfirmScreen(
                appViewModel,
                drinkType,
                onStart = { navController.navigate("brew_progress") { popUpTo("brew_confirm/{drinkType}") { inclusive = true } } },
                onCancel = { navController.popBackStack() },
                viewModel = brewViewModel
            )
        }
    }
}
