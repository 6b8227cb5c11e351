/*
 * Draws a section title over a smaller, muted subtitle, with 8 dp of space above and 2 dp between
 * the two lines.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant

/** Title and one-line subtitle above a group of home cards. */
@Composable
internal fun SectionHeader(
    title: String,
    subtitle: String,
) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = onSurface,
        )
        // The subtitle has no maxLines, so a long subtitle wraps onto further lines.
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = onSurfaceVariant,
        )
    }
}
