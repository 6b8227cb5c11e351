/*
 * Builds the back button used as a top bar's navigation icon; a tap calls onNavigateBack and
 * nothing else.
 */
package com.lorvilia.ui.screen.device.add

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorvilia.R

/**
 * Returns a composable lambda instead of being composable itself, so stringResource only resolves
 * when the lambda is invoked in composition.
 */
internal fun navigateBackIcon(onNavigateBack: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onNavigateBack) {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
        )
    }
}
