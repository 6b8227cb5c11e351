/*
 * Opens a legal document chosen by the documentId route argument, and pops back when the screen
 * asks to leave.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvilia.legal.LegalDocumentType
import com.lorvilia.ui.screen.legal.LegalDocumentScreen

internal class LegalDocumentDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        entry: NavBackStackEntry,
    ) {
        // Compares the argument with each type's id. A missing or unmatched id falls back to
        // PRIVACY rather than failing.
        val type = LegalDocumentType.entries.firstOrNull {
            it.id == entry.arguments?.getString("documentId")
        } ?: LegalDocumentType.PRIVACY
        LegalDocumentScreen(
            documentType = type,
            onBack = { navController.popBackStack() },
        )
    }
}
