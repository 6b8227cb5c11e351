/*
 * Draws a vertically centred placeholder column with a tinted circular icon badge, a title, a
 * description and an optional action button. Callers supply the text and icon. The composable only
 * arranges them with fixed theme colours and typography, so every empty screen that uses it looks
 * the same.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryFixed as primaryFixed

/**
 * A centred icon, title and description. The button shows only when both actionLabel and onAction
 * are given.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    description: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then fillMaxWidth. spacedBy with CenterVertically puts
    // 12dp between children and also centres the group when the column is given more height than
    // it needs.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(shape = CircleShape, color = primaryFixed) {
            // The icon has a null contentDescription, so screen readers read only the title and
            // description. 18dp of padding around a 40dp icon makes the circle 76dp across.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(18.dp)
                    .size(40.dp),
                tint = primary,
            )
        }
        Text(
            text = title,
            color = onSurface,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            text = description,
            color = onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // Checking both values lets the compiler smart-cast them, so onAction passes as a non-null
        // click handler and actionLabel as non-null text.
        if (actionLabel != null && onAction != null) {
            Button(onClick = onAction, modifier = Modifier.padding(top = 4.dp)) {
                Text(actionLabel)
            }
        }
    }
}
