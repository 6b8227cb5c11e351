/*
 * Provides a reusable composable lambda that draws the back-arrow icon with a localized
 * accessibility label.
 */
package com.lorvilia.ui.screen.record

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

internal val backNavigationIcon = @Composable
{
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.navigation_back)
    )
}
