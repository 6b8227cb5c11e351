/*
 * Lists the other devices as rows in a column, each click passing that device's id to
 * onDeviceClick, with faint dividers between rows.
 */
package com.lorvilia.ui.screen.device.list

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvilia.model.Device
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant

internal class OtherDevicesContent(
    private val otherDevices: List<Device>,
    private val onDeviceClick: (String) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        otherDevices.forEachIndexed { index, device ->
            MachineListRow(
                device = device,
                onClick = { onDeviceClick(device.id) }
            )
            // Dividers go only between rows: three devices give two dividers, and an empty list
            // draws nothing. Each divider is inset 68 dp from the start edge.
            if (index != otherDevices.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 68.dp),
                    color = outlineVariant.copy(alpha = 0.35f)
                )
            }
        }
    }
}
