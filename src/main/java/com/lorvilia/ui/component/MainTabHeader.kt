/*
 * Draws a fixed-height header bar for a main tab, with a title row above a subtitle line, on a
 * raised surface. The title row holds a decorative icon, a single-line title that takes the spare
 * width, and a fixed square trailing slot. The slot shows caller content, or else a settings
 * button, or else stays empty. The subtitle line is always laid out, even with no subtitle, so
 * every header keeps the same height and alignment.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.StatusOnline as statusOnline
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * The 74dp bar minus 12dp top and 10dp bottom padding leaves 52dp. The 32dp title row, 2dp spacer
 * and 18dp subtitle slot add up to exactly 52dp, so the content fills the padded area with no
 * slack.
 */
private val TabHeaderBarHeight = 74.dp
private val TabHeaderIconSize = 26.dp
private val TabHeaderIconGap = 8.dp
/**
 * The slot is a fixed square whether it is empty or filled, so the title's width never depends on
 * which trailing case is shown. Trailing content is held to at most 42dp each way.
 */
private val TabHeaderTrailingSlot = 42.dp
private val TabHeaderSubtitleSlotHeight = 18.dp
private val TabHeaderTitleRowHeight = 32.dp

@Composable
fun MainTabHeader(
    modifier: Modifier = Modifier,
    title: String,
    icon: ImageVector = Icons.Default.Coffee,
    subtitle: String? = null,
    showStatusDot: Boolean = false,
    statusDotColor: Color = statusOnline,
    showSettings: Boolean = false,
    onSettingsClick: () -> Unit = {},
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = surfaceBright,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(TabHeaderBarHeight)
                    .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(TabHeaderTitleRowHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the title text next to it carries
                // the meaning for accessibility.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(TabHeaderIconSize),
                    tint = primary,
                )
                // weight(1f) gives the title whatever width is left after the 26dp icon and the
                // 42dp slot. The start padding is applied inside that share to form the 8dp gap.
                // Long titles are cut to one line with an ellipsis.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = TabHeaderIconGap),
                    style = MaterialTheme.typography.headlineMedium,
                    color = primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(
                    modifier = Modifier.size(TabHeaderTrailingSlot),
                    contentAlignment = Alignment.Center,
                ) {
                    // Custom trailing content takes priority. If both trailing and showSettings
                    // are set, the settings button never appears and onSettingsClick is never
                    // used. With neither set, the slot still reserves its width.
                    when {
                        trailing != null -> {
                            // The inner Row gives the trailing lambda its RowScope receiver and
                            // centres its children vertically.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                trailing()
                            }
                        }
                        showSettings -> {
                            IconButton(
                                onClick = onSettingsClick,
                                modifier = Modifier.size(TabHeaderTrailingSlot),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Settings,
                                    contentDescription = stringResource(R.string.common_settings),
                                    tint = primary,
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(2.dp))

            // The 34dp start padding equals the icon size plus the gap, so the subtitle starts
            // directly under the title text rather than under the icon.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(TabHeaderSubtitleSlotHeight)
                        .padding(start = TabHeaderIconSize + TabHeaderIconGap),
                contentAlignment = Alignment.CenterStart,
            ) {
                // With a null subtitle the box stays empty but keeps its 18dp height, so the bar's
                // layout does not shift.
                if (subtitle != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The status dot is drawn only inside a non-null subtitle. A header with
                        // showStatusDot set but no subtitle shows no dot.
                        if (showStatusDot) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(statusDotColor),
                            )
                        }
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.labelSmall,
                            color = onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
