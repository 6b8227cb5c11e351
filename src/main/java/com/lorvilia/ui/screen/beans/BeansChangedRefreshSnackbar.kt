/*
 * Shows the beans_changed_refresh string resource as a snackbar, suspending the caller until that
 * snackbar is dismissed or times out.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lorvilia.R

internal suspend fun showBeansChangedRefreshSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.beans_changed_refresh))
}
