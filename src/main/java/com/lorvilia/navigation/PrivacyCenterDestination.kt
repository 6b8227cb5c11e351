/*
 * Shows the privacy center and turns a document selection into navigation to that document's
 * route, built from its id. Back pops the stack.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.legal.PrivacyCenterScreen

internal class PrivacyCenterDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry,
    ) {
        // Each opened document is pushed on top of this screen, so backing out of it returns here.
        PrivacyCenterScreen(
            onOpenDocument = { type ->
                navController.navigate(NavRoutes.legalDocument(type.id))
            },
            onBack = { navController.popBackStack() },
        )
    }
}
