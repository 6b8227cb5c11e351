/*
 * Shows SpeechSettingsScreen with only a back callback, which pops the navigation stack.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.profile.SpeechSettingsScreen

class SpeechSettingsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // This is remembered per navController, and the trailing Unit turns popBackStack's Boolean
        // result into the () -> Unit that onBack expects.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        SpeechSettingsScreen(
            onBack = onBack
        )
    }
}
