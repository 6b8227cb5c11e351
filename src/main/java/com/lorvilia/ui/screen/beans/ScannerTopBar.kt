/*
 * Builds the scanner's top app bar from the back and close buttons, so the bar has two different
 * exits: back only clears showBarcodeScanner, while close calls onDismiss.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * The barcode icon takes the leading navigation slot and dismiss takes the trailing actions.
 * surfaceBright matches SearchTopBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScannerTopBar(showBarcodeScanner: MutableState<Boolean>, onDismiss: () -> Unit) {
    // The title comes ready-made from ChangeBeanDialogSlots.scanTitle, and only the container
    // colour is overridden, so the other TopAppBar colours keep their defaults.
    TopAppBar(
        title = ChangeBeanDialogSlots.scanTitle,
        navigationIcon = { ScannerBackButton(showBarcodeScanner) },
        actions = { ScannerCloseButton(onDismiss) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceBright,
        ),
    )
}
