/*
 * Shows a centered icon, app name and tagline while startup authentication is checked, then passes
 * the resolved state to the caller. A single launched effect waits a fixed minimum, then waits for
 * the state flow to leave CHECKING, with a time limit.
 */
package com.lorvilia.ui.screen.splash

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.viewmodel.StartupAuthState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

private const val MIN_SPLASH_MS = 1500L

/**
 * The validation wait starts only after the minimum splash time, so navigation happens between
 * 1500 and 5500 ms after the effect starts.
 */
private const val MAX_VALIDATION_WAIT_MS = 4000L

@Composable
fun SplashScreen(
    startupAuthState: StateFlow<StartupAuthState>,
    onNavigateNext: (StartupAuthState) -> Unit,
) {
    // The Unit key runs the effect once while the screen stays in composition; recomposition does
    // not restart it.
    LaunchedEffect(Unit) {
        delay(MIN_SPLASH_MS)
        val next = withTimeoutOrNull(MAX_VALIDATION_WAIT_MS) {
            // A StateFlow gives its current value first, so an already resolved state returns at
            // once after the delay.
            startupAuthState.first { it != StartupAuthState.CHECKING }
        }
        // A timeout gives null, which falls back to UNAUTHENTICATED, so the caller always gets a
        // state.
        onNavigateNext(next ?: StartupAuthState.UNAUTHENTICATED)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .appScreenBackground(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Default.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = primary,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = primary,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.splash_tagline),
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
