/*
 * Renders a full-width rounded notice card with an icon badge, a title, a message and an optional
 * text action, with its palette and icon picked by a tone. The composable calls colors once per
 * composition to get the container, badge, tint and icon values, then lays them out in a row where
 * the text column takes the leftover width. colors is an internal mapping from tone to a fresh
 * InlineNoticeColors, so the card and other code in the module can share the same palettes.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorvilia.ui.theme.ErrorContainer as errorContainer
import com.lorvilia.ui.theme.OnErrorContainer as onErrorContainer
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.TertiaryFixed as tertiaryFixed
import com.lorvilia.ui.theme.TertiaryFixedDim as tertiaryFixedDim

/**
 * With only title and message given, the card uses the INFO tone and shows no action button.
 */
@Composable
fun InlineNoticeCard(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    tone: InlineNoticeTone = InlineNoticeTone.INFO,
    actionLabel: String? = null,
    actionEnabled: Boolean = true,
    onAction: (() -> Unit)? = null,
) {
    val colors = colors(tone)

    // The polite live region lets accessibility services announce changes to the title or message
    // without interrupting current speech. This suits notices that update in place.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(16.dp),
        color = colors.container,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The inner Surface draws the rounded badge behind the icon. Its 10dp padding around a
            // 24dp icon gives a 44dp square.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = colors.iconContainer,
            ) {
                // A null contentDescription marks the icon as decorative. Screen readers rely on
                // the title and message instead.
                Icon(
                    imageVector = colors.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(10.dp)
                        .size(24.dp),
                    tint = colors.iconTint,
                )
            }
            // weight(1f) gives the column all width left after the badge and the 14dp gap. Long
            // text then wraps instead of pushing the badge off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = onSurface,
                )
                Spacer(Modifier.size(4.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                )
                // Both values must be non-null. A label without a callback, or a callback without
                // a label, shows no button, and the null check lets onAction be passed as
                // non-null.
                if (actionLabel != null && onAction != null) {
                    // A zero start padding lines the button label up with the message's left edge.
                    // The 8dp top padding spaces it below the message.
                    TextButton(
                        onClick = onAction,
                        enabled = actionEnabled,
                        contentPadding = PaddingValues(
                            start = 0.dp,
                            top = 8.dp,
                            end = 8.dp,
                            bottom = 0.dp,
                        ),
                    ) {
                        Text(actionLabel)
                    }
                }
            }
        }
    }
}

internal fun colors(tone: InlineNoticeTone): InlineNoticeColors =
    when (tone) {
        // INFO and ERROR both use a white badge at 45% alpha, so the badge shows a lighter blend
        // of the container colour. WARM uses a solid dim tertiary colour instead.
        InlineNoticeTone.INFO ->
            InlineNoticeColors(
                container = secondaryContainer,
                iconContainer = Color.White.copy(alpha = 0.45f),
                iconTint = primary,
                icon = Icons.Default.Info,
            )

        InlineNoticeTone.WARM ->
            InlineNoticeColors(
                container = tertiaryFixed,
                iconContainer = tertiaryFixedDim,
                iconTint = primary,
                icon = Icons.Default.Schedule,
            )

        // ERROR is the only tone whose icon tint is not primary. It uses the on-error-container
        // colour to match the error container.
        InlineNoticeTone.ERROR ->
            InlineNoticeColors(
                container = errorContainer,
                iconContainer = Color.White.copy(alpha = 0.45f),
                iconTint = onErrorContainer,
                icon = Icons.Default.ErrorOutline,
            )
    }
