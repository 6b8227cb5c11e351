/*
 * Hosts ProfileScreen and gives it remembered navigation callbacks. Device list, privacy center
 * and language settings push their route on top of the current stack. Chat and login reshape the
 * back stack instead: chat is reached like a top-level tab whose state is saved and restored, and
 * login removes the entries below it before it is pushed.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.lorvilia.ui.screen.profile.ProfileScreen
import com.lorvilia.viewmodel.AppViewModel

class ProfileDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onDeviceList = remember(navController) {
            {
                navController.navigate("device_list")
            }
        }
        val onChat = remember(navController) {
            {
                navController.navigate("chat") {
                    // 使用统一的pop策略：popUpTo根destination，保存状态
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // If chat is already on top, this reuses that entry instead of stacking a
                    // duplicate.
                    launchSingleTop = true
                    // This brings back chat state that an earlier saveState pop stored, so the
                    // chat screen returns as the user left it.
                    restoreState = true
                }
            }
        }
        val onPrivacyCenter = remember(navController) {
            {
                navController.navigate("privacy_center")
            }
        }
        val onLanguageSettings = remember(navController) {
            {
                navController.navigate("language_settings")
            }
        }
        val onLogin = remember(navController) {
            {
                navController.navigate("login") {
                    // With inclusive set, the popUpTo target is removed together with everything
                    // above it before login is pushed.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        ProfileScreen(
            viewModel = viewModel,
            onDeviceList = onDeviceList,
            onChat = onChat,
            onPrivacyCenter = onPrivacyCenter,
            onLanguageSettings = onLanguageSettings,
            onLogin = onLogin
        )
    }
}
