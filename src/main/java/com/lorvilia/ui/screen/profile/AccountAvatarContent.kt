/*
 * Renders the account avatar by passing the URL straight to ProfileAvatar.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.runtime.Composable

@Composable
fun AccountAvatarContent(avatarUrl: String) {
    ProfileAvatar(avatarUrl = avatarUrl)
}
