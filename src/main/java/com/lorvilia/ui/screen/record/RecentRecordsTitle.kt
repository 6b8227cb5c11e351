/*
 * Supplies a lazy-list item lambda that renders the recent-records heading as small label text in
 * the muted on-surface-variant colour.
 */
package com.lorvilia.ui.screen.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant

/**
 * The LazyItemScope receiver matches the content type that LazyListScope.item expects, so this
 * value can be passed there directly.
 */
internal val recentRecordsTitle: @Composable LazyItemScope.() -> Unit =
    {
                Text(
                    text = stringResource(R.string.record_recent_title),
                    style = MaterialTheme.typography.labelMedium,
                    color = onSurfaceVariant
                )
            }
