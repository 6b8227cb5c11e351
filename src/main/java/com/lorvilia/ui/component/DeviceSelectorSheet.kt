/*
 * Renders a device picker: a title, one card per device, and a manage button at the bottom. The
 * current device is moved to the top, because true sorts above false in the descending sort, and
 * the stable sort keeps the other devices in their given order. Each card shows an icon, the
 * device name, a status dot with matching summary text, and a badge on the current device. A tap
 * reports the device id through onSelect only when canSelectAsCurrent allows it. The manage button
 * passes straight to onManage.
 */
package com.lorvilia.ui.component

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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.asString
import com.lorvilia.model.Device
import com.lorvilia.model.statusSubtitle
import com.lorvilia.ui.theme.BlueSoft as blueSoft
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryContainer as primaryContainer
import com.lorvilia.ui.theme.StatusOffline as statusOffline
import com.lorvilia.ui.theme.StatusOnline as statusOnline
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.ui.theme.TertiaryContainer as tertiaryContainer

@Composable
fun DeviceSelectorSheet(
    devices: List<Device>,
    currentDeviceId: String,
    onSelect: (String) -> Unit,
    onManage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth().padding(20.dp)) {
        Text(
            stringResource(R.string.device_select_title),
            style = MaterialTheme.typography.headlineMedium,
            color = onSurface,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        // The current device is listed first
        devices.sortedByDescending { it.id == currentDeviceId }.forEach { device ->
            val isCurrent = device.id == currentDeviceId
            // This is false for the current device and for any device with a blank id. Those cards
            // still take taps, but the click lambda does nothing.
            val canSelect = device.canSelectAsCurrent(currentDeviceId)
            Surface(
                onClick = remember(canSelect, onSelect, device) {
                    { if (canSelect) onSelect(device.id) }
                },
                color = if (isCurrent) blueSoft.copy(alpha = 0.55f) else surfaceContainerLowest,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            ) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(primaryContainer.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Default.CoffeeMaker, null, Modifier.size(22.dp), tint = primary) }
                    // Weight 1f gives this column the width left after the icon and badge, so a
                    // long name is cut off with an ellipsis and does not push the badge off the
                    // row.
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(device.name, style = MaterialTheme.typography.titleMedium, color = onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The checks run in order: offline wins over not-ready. For example,
                            // an online device that is not ready for brewing gets the
                            // tertiaryContainer dot.
                            Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(when {
                                !device.online -> statusOffline
                                !device.isReadyForBrew -> tertiaryContainer
                                else -> statusOnline
                            }))
                            // The branches follow the same order as the dot colour, so text and
                            // colour always agree. Only the online but not-ready case uses the
                            // device's own status subtitle.
                            Text(
                                if (!device.online) stringResource(R.string.device_offline_summary) else if (!device.isReadyForBrew) device.statusSubtitle().asString() else stringResource(R.string.device_online_ready_summary),
                                style = MaterialTheme.typography.labelSmall,
                                color = onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The text badge and check mark appear only on the card whose id matches
                    // currentDeviceId.
                    if (isCurrent) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(stringResource(R.string.device_current_badge), style = MaterialTheme.typography.labelSmall, color = primary)
                            Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = primary)
                        }
                    }
                }
            }
        }
        // Aligned to the centre of the parent column, below the whole device list.
        TextButton(onClick = onManage, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp)) {
            Text(stringResource(R.string.device_manage))
        }
    }
}

/**
 * Returns true only for a non-blank id that differs from currentDeviceId. With current "a", id "a"
 * gives false, "" gives false and "b" gives true.
 */
fun Device.canSelectAsCurrent(currentDeviceId: String): Boolean {
    return id.isNotBlank() && id != currentDeviceId
}
