/*
 * Renders one chat text message as a bubble whose layout depends on message.isUser. User messages
 * show plain Compose text followed by an avatar at the end of the row. Assistant messages show a
 * robot icon followed by the text rendered as Markdown. ChatBubble picks the branch, UserAvatar
 * loads the avatar through Coil with loading and error fallbacks, and MarkdownText hosts a
 * platform TextView that Markwon fills and that responds to link taps. Colors come from theme
 * constants imported under lowercase aliases.
 */
package com.lorvilia.ui.component

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.SubcomposeAsyncImage
import com.lorvilia.R
import com.lorvilia.model.ChatMessage
import com.lorvilia.ui.theme.OnPrimaryContainer as onPrimaryContainer
import com.lorvilia.ui.theme.OnSecondaryContainer as onSecondaryContainer
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryContainer as primaryContainer
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.SurfaceContainerHighest as surfaceContainerHighest
import io.noties.markwon.Markwon

/**
 * avatarUrl is read only on the user branch; a null or blank value falls back to the person icon
 * in UserAvatar.
 */
@Composable
fun ChatBubble(
    message: ChatMessage.Text,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null
) {
    val isUser = message.isUser

    // Each inner Row fills the full width, so the Row arrangements do the actual horizontal
    // placement; this Column alignment only matters for children narrower than the width.
    Column(
        modifier         = modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        // The user row packs the bubble and avatar against the end through spacedBy(6.dp,
        // Alignment.End). weight(1f, fill = false) lets a short message shrink to its text width,
        // while a long one is capped so the 28dp avatar keeps its room. The user bubble squares
        // its bottom-start corner; the assistant bubble squares its bottom-end corner instead.
        if (isUser) {
            // ── User bubble: bubble first, then avatar (Row items = LTR) ──
            Row(
                modifier          = Modifier.fillMaxWidth().padding(start = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalAlignment = Alignment.Bottom
            ) {
                // Bubble (text)
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .clip(
                            RoundedCornerShape(
                                topStart     = 16.dp,
                                topEnd       = 16.dp,
                                bottomEnd    = 16.dp,
                                bottomStart  = 0.dp
                            )
                        )
                        .background(primaryContainer)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // User text goes through a plain Text, so any Markdown syntax a user types
                    // appears literally.
                    Text(
                        text  = message.text,
                        color = onPrimaryContainer,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // ── Avatar (user photo or fallback icon) ──
                UserAvatar(avatarUrl)
            }

        } else {
            // ── AI bubble: robot icon then content (Row items = LTR) ──
            Row(
                modifier          = Modifier.fillMaxWidth().padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Robot icon
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(secondaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription marks the robot icon as decorative, so
                    // accessibility services skip it.
                    Icon(
                        imageVector        = Icons.Default.SmartToy,
                        contentDescription = null,
                        modifier           = Modifier.size(15.dp),
                        tint               = onSecondaryContainer
                    )
                }

                // Bubble
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .clip(
                            RoundedCornerShape(
                                topStart     = 16.dp,
                                topEnd       = 16.dp,
                                bottomEnd    = 0.dp,
                                bottomStart  = 16.dp
                            )
                        )
                        .background(surfaceContainerHighest)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only assistant messages are parsed as Markdown.
                    MarkdownText(markdown = message.text)
                }
            }
        }
    }
}

/**
 * Draws a 28dp circle with primaryContainer at 16% alpha behind either the loaded image or the
 * fallback icon.
 */
@Composable
private fun UserAvatar(avatarUrl: String?) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(primaryContainer.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center
    ) {
        // isNullOrBlank also treats whitespace-only URLs as absent, so no network load is
        // attempted for them.
        if (!avatarUrl.isNullOrBlank()) {
            // The image shows a 14dp spinner while loading and the person icon if loading fails.
            // ContentScale.Crop fills the circle without letterboxing.
            SubcomposeAsyncImage(
                model               = avatarUrl,
                contentDescription  = stringResource(R.string.chat_avatar_description),
                modifier            = Modifier.fillMaxSize(),
                loading             = {
                    CircularProgressIndicator(
                        modifier    = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color       = primary
                    )
                },
                error               = {
                    Icon(
                        imageVector        = Icons.Default.Person,
                        contentDescription = null,
                        modifier           = Modifier.size(16.dp),
                        tint               = primary
                    )
                },
                contentScale        = ContentScale.Crop
            )
        } else {
            // This is the same icon as the error slot, so a missing avatar and a failed one look
            // identical.
            Icon(
                imageVector        = Icons.Default.Person,
                contentDescription = null,
                modifier           = Modifier.size(16.dp),
                tint               = primary
            )
        }
    }
}

/**
 * Compose Text cannot show Markwon's spanned output, so the Markdown is rendered in a classic
 * TextView through AndroidView.
 */
@Composable
private fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, the Markwon instance is built once per context rather than on every
    // recomposition.
    val markwon = remember(context) { Markwon.create(context) }
    // TextView takes color ints, so the theme colors are converted here and captured for both the
    // factory and update lambdas.
    val onSurfaceArgb = onSurface.toArgb()
    val primaryArgb = primary.toArgb()
    // The raw number from bodyMedium's size is later paired with COMPLEX_UNIT_SP, so a 14.sp style
    // becomes setTextSize(SP, 14f) and matches the Compose text.
    val fontSize = MaterialTheme.typography.bodyMedium.fontSize.value

    // factory runs once per view, while update runs on later recompositions. Update re-applies the
    // colors and size and re-renders the Markdown, so theme or text changes reach an existing
    // TextView.
    AndroidView(
        factory = {
            TextView(it).apply {
                setTextColor(onSurfaceArgb)
                setLinkTextColor(primaryArgb)
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize)
                // Dropping the font padding removes extra space above and below the text, leaving
                // only the bubble's own padding.
                includeFontPadding = false
                // A transparent highlight hides the selection tint that would otherwise flash over
                // a tapped link.
                highlightColor = android.graphics.Color.TRANSPARENT
                // Without LinkMovementMethod, link spans from the Markdown would be drawn but
                // would not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        modifier = modifier,
        update = { textView ->
            textView.setTextColor(onSurfaceArgb)
            textView.setLinkTextColor(primaryArgb)
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize)
            markwon.setMarkdown(textView, markdown)
        }
    )
}
