/*
 * Shows the login screen with the shared app view model and turns its two callbacks into
 * navigation. A successful login moves to home, and a legal-document request pushes that
 * document's route, built from the type id, on top of login so Back returns here.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.legal.LegalDocumentType
import com.lorvilia.ui.screen.login.LoginScreen
import com.lorvilia.viewmodel.AppViewModel

/** 登录页面目标。 */
internal class LoginDestination(
    private val navController: NavHostController,
    private val appViewModel: AppViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        LoginScreen(
            onLoginSuccess = {
                navController.navigate("home") {
                    // Because the login entry itself is removed, Back from home does not return to
                    // the login screen.
                    popUpTo("login") { inclusive = true }
                }
            },
            onOpenLegalDocument = { type: LegalDocumentType ->
                navController.navigate(NavRoutes.legalDocument(type.id))
            },
            appViewModel = appViewModel
        )
    }
}
