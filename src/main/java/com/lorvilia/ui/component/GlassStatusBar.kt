/*
 * Renders a rounded, translucent bar that turns a DeviceStatus into three icon-and-label chips for
 * water, beans and milk, separated by short dividers. Water and beans count as ok only at NORMAL,
 * so LOW and EMPTY both get the error tint, while milk is ok when connected. Labels come from
 * string resources, so their text follows the app's locale. GlassStatusBar picks the icon, label
 * and ok flag for each chip and passes them to the private StatusChipItem, and neither function
 * holds state.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.DeviceStatus
import com.lorvilia.model.ResourceLevel
import com.lorvilia.ui.theme.Error as error
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceContainerLow as surfaceContainerLow

/**
 * Glass morphism status bar showing device status chips (water, beans, milk).
 */
@Composable
fun GlassStatusBar(
    deviceStatus: DeviceStatus,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, then full width and 20dp side insets; 0.9 alpha lets
    // content behind show faintly.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        shape = RoundedCornerShape(12.dp),
        color = surfaceContainerLow.copy(alpha = 0.9f),
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        // SpaceEvenly gives equal gaps around the three chips and two dividers, so chips with
        // labels of different lengths still share the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Water level
            StatusChipItem(
                icon = Icons.Default.Opacity,
                label = when (deviceStatus.waterLevel) {
                    // This when is used as a value and has no else branch, so it must be
                    // exhaustive: any further ResourceLevel constant would need its own label here
                    // and in the beans chip.
                    ResourceLevel.NORMAL -> stringResource(R.string.device_water_normal)
                    ResourceLevel.LOW -> stringResource(R.string.device_water_low)
                    ResourceLevel.EMPTY -> stringResource(R.string.device_water_empty)
                },
                isOk = deviceStatus.waterLevel == ResourceLevel.NORMAL
            )

            // The divider is a fixed 16dp tall, the same as the icon size, instead of filling the
            // row's height.
            VerticalDivider(
                modifier = Modifier.height(16.dp),
                color = outlineVariant
            )

            // Bean level
            StatusChipItem(
                icon = Icons.Default.Grain,
                label = when (deviceStatus.beanLevel) {
                    ResourceLevel.NORMAL -> stringResource(R.string.device_beans_normal)
                    ResourceLevel.LOW -> stringResource(R.string.device_beans_low)
                    ResourceLevel.EMPTY -> stringResource(R.string.device_beans_empty)
                },
                isOk = deviceStatus.beanLevel == ResourceLevel.NORMAL
            )

            VerticalDivider(
                modifier = Modifier.height(16.dp),
                color = outlineVariant
            )

            // Milk status
            StatusChipItem(
                icon = if (deviceStatus.milkConnected) Icons.Default.CheckCircle else Icons.Default.Cancel,
                label = if (deviceStatus.milkConnected) {
                    stringResource(R.string.device_milk_connected)
                } else {
                    stringResource(R.string.device_milk_disconnected)
                },
                isOk = deviceStatus.milkConnected
            )
        }
    }
}

/**
 * Draws one chip with a 16dp icon tinted primary when isOk and error otherwise, followed by a
 * small label 4dp to its right.
 */
@Composable
private fun StatusChipItem(
    icon: ImageVector,
    label: String,
    isOk: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null contentDescription, accessibility services skip the icon and rely on the
        // Text label alone.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (isOk) primary else error
        )
        // The label color stays onSurfaceVariant whatever isOk is, so only the icon tint shows the
        // state.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = onSurfaceVariant
        )
    }
}
