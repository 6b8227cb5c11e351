package com.lorvilia.ui.screen.beans

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * There is no navigation icon, so only the close action shows. It uses the same surfaceBright
 * container as ChangeBeanTopBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChangeBeanCloseTopBar(onDismiss: () -> Unit) {
    TopAppBar(
        title = ComposableSingletonsBeansScreen.lambda1786500035AppRelease,
        actions = { ChangeBeanCloseIcon(onDismiss) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceBright,
        ),
    )
}
