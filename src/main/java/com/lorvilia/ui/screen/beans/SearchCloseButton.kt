/*
 * Close button for the search bar: a tap calls onDismiss, and its icon is
 * ChangeBeanDialogSlots.closeIcon rather than the scanner's own close icon.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Needs RowScope, so it only fits row slots such as TopAppBar actions.
 */
@Composable
internal fun RowScope.SearchCloseButton(onDismiss: () -> Unit) {
    IconButton(
        onClick = onDismiss,
        content = ChangeBeanDialogSlots.closeIcon,
    )
}
