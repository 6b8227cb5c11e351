/*
 * Holds a bottom-bar entry's route, label resource, and its selected and unselected icons.
 */
package com.lorvilia.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
