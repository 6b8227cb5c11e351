/*
 * Supplies ready-made loading and error slots for an avatar drawn with Coil's
 * SubcomposeAsyncImage: a thin 24dp progress spinner while the image loads, and a 16dp person icon
 * tinted with the theme's primary colour if loading fails; neither slot reads the state it
 * receives.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.lorvilia.ui.theme.Primary as primary

/**
 * Holds no mutable state, so its internal slot lambdas can be shared by callers across the module.
 */
object ChatBubbleAvatarSlots {
    // Shown while the avatar image is loading
    internal val avatarLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    }

    // Fallback avatar when the image fails to load
    internal val avatarError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Icon(imageVector = Icons.Default.Person, contentDescription = null, modifier = Modifier.size(16.dp), tint = primary)
    }
}
