/*
 * Shows a snackbar with the beans_changed_to string resource, formatted with the bean's
 * displayName, and suspends the caller until that snackbar is dismissed or times out.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lorvilia.R
import com.lorvilia.network.DeviceBeanDto

internal suspend fun showBeansChangedToSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    bean: DeviceBeanDto,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.beans_changed_to, bean.displayName))
}
