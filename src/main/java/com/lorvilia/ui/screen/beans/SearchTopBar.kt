/*
 * Top bar for the bean search view, titled with ChangeBeanDialogSlots.changeBeanTitle, whose only
 * exit is the close action that calls onDismiss.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * There is no navigation icon, so only the close action shows. It uses the same surfaceBright
 * container as ScannerTopBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SearchTopBar(onDismiss: () -> Unit) {
    // Only containerColor is passed, so the remaining bar colours keep their TopAppBarDefaults
    // values.
    TopAppBar(
        title = ChangeBeanDialogSlots.changeBeanTitle,
        actions = { SearchCloseButton(onDismiss) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceBright,
        ),
    )
}
