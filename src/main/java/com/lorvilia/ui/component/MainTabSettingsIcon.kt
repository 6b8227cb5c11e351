/*
 * Stores a composable lambda that draws the filled settings glyph, ready to pass as a slot.
 */
package com.lorvilia.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant

/**
 * Uses the theme's on-surface-variant tint and the common settings string as its screen-reader
 * label.
 */
internal val mainTabSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = stringResource(R.string.common_settings),
        tint = onSurfaceVariant,
    )
}
