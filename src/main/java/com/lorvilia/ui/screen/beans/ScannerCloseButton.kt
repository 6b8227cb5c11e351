/*
 * Close button for the scanner bar's actions slot: a tap calls onDismiss only, and unlike the back
 * button it never touches the scanner flag.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver limits this to row slots such as TopAppBar actions.
 */
@Composable
internal fun RowScope.ScannerCloseButton(onDismiss: () -> Unit) {
    IconButton(
        onClick = onDismiss,
        content = ChangeBeanDialogSlots.scannerCloseIcon,
    )
}
