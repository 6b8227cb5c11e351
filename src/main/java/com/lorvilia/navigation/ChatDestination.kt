/*
 * Shows the chat screen for the shared AppViewModel; this destination adds no navigation callbacks
 * of its own.
 */
package com.lorvilia.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lorvilia.ui.screen.chat.ChatScreen
import com.lorvilia.viewmodel.AppViewModel

@Composable
internal fun AnimatedContentScope.ChatDestination(
    entry: NavBackStackEntry,
    appViewModel: AppViewModel,
) {
    ChatScreen(appViewModel)
}
