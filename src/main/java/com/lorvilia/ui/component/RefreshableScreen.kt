/*
 * A thin wrapper over Material 3's experimental PullToRefreshBox that passes the refresh flag and
 * callback through unchanged. The opt-in sits here, so callers need no ExperimentalMaterial3Api
 * annotation.
 */
package com.lorvilia.ui.component

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Pull down anywhere on the content to call onRefresh; the indicator shows while isRefreshing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableScreen(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
    ) {
        // The caller sets isRefreshing back to false when the refresh finishes. This wrapper never
        // resets it.
        content()
    }
}
