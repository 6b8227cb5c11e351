/*
 * Renders the splash screen from the view model's startup auth state. When the screen reports a
 * result, it navigates to home or login.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvilia.ui.screen.splash.SplashScreen
import com.lorvilia.viewmodel.AppViewModel
import com.lorvilia.viewmodel.StartupAuthState

internal class SplashRoute(
    private val appViewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SplashScreen(
            startupAuthState = appViewModel.startupAuthState,
            onNavigateNext = remember(navController) {
                { authState ->
                    val dest = if (authState == StartupAuthState.AUTHENTICATED) {
                        "home"
                    } else {
                        "login"
                    }
                    // Popping splash inclusively means pressing back from home or login does not
                    // return to the splash screen.
                    navController.navigate(dest) { popUpTo("splash") { inclusive = true } }
                }
            }
        )
    }
}
