package com.lorvilia.ui.screen.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

/**
 * Stateless composable lambdas used by the home screen: the back icon and the "check again" button label.
 */
val homeBackIcon: @Composable () -> Unit =
    {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.home_back),
        )
    }

/**
 * The RowScope receiver lets this lambda fill a Row content slot, such as a button's content.
 */
val homeCheckAgainLabel: @Composable RowScope.() -> Unit =
    {
        androidx.compose.material3.Text(
            text = stringResource(R.string.home_check_again),
        )
    }
