/*
 * Stacks the home's four shortcut rows with 10 dp gaps: usual drinks, switching machine, next-bean
 * recommendations and changing the current bean. CommonActions only chooses each row's icon, title
 * and optional subtitle and wires in the caller's callbacks. CommonActionRow draws every row the
 * same way: a full-width tappable card with a tinted round icon, a text column and a trailing
 * arrow. Only the machine row has a subtitle, and its title comes from the caller rather than from
 * a string resource, so the caller decides how switching is worded.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryFixed as primaryFixed
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/** The home's shortcuts: usual drinks, the machine, next beans and changing the current bean. */
@Composable
internal fun CommonActions(
    onConfigureUsualDrinks: () -> Unit,
    switchMachineLabel: String,
    currentMachineLabel: String,
    onSwitchMachine: () -> Unit,
    onNextBeans: () -> Unit,
    onChangeBean: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows with nothing to show under the title pass subtitle = null, and CommonActionRow then
        // renders a single text line.
        CommonActionRow(
            icon = Icons.Default.LocalCafe,
            title = stringResource(R.string.home_action_usual_drinks),
            subtitle = null,
            onClick = onConfigureUsualDrinks,
        )
        // This is the only row whose text comes from the caller; currentMachineLabel becomes its
        // one-line subtitle.
        CommonActionRow(
            icon = Icons.Default.CoffeeMaker,
            title = switchMachineLabel,
            subtitle = currentMachineLabel,
            onClick = onSwitchMachine,
        )
        CommonActionRow(
            icon = Icons.Default.Spa,
            title = stringResource(R.string.beans_next_recommendation_title),
            subtitle = null,
            onClick = onNextBeans,
        )
        CommonActionRow(
            icon = Icons.Default.Autorenew,
            title = stringResource(R.string.home_action_change_bean),
            subtitle = null,
            onClick = onChangeBean,
        )
    }
}

/**
 * One shortcut row. onClick goes to the Surface, so the whole card is the tap target, not only the
 * arrow.
 */
@Composable
private fun CommonActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surfaceContainerLowest,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 36 dp circle filled with primaryFixed sits behind a 20 dp icon, leaving (36 − 20)
            // / 2 = 8 dp of fill on each side.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(primaryFixed),
                contentAlignment = Alignment.Center,
            ) {
                // Both icons in the row have a null contentDescription, so accessibility services
                // skip them and announce only the row's text.
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = primary)
            }
            // weight(1f) gives the text column all the width left after the icon and arrow. A long
            // subtitle is therefore ellipsized instead of pushing the arrow off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            ) {
                Text(text = title, style = MaterialTheme.typography.titleSmall, color = onSurface)
                // Only null removes the second line; an empty string would still add an empty
                // Text.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = onSurfaceVariant)
        }
    }
}
