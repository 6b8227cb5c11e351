/*
 * A tap sets the shared showBarcodeScanner state to false and calls nothing else; the icon comes
 * ready-made from ChangeBeanDialogSlots.backIcon.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Writes the scanner flag straight through the shared MutableState instead of through a callback.
 */
@Composable
internal fun ScannerBackButton(showBarcodeScanner: MutableState<Boolean>) {
    IconButton(
        onClick = { showBarcodeScanner.value = false },
        content = ChangeBeanDialogSlots.backIcon,
    )
}
