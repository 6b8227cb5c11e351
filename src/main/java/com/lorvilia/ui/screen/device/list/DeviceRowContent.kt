/*
 * Draws the given device as the one current-device row in a column; a click passes that device's
 * id to onDeviceClick.
 */
package com.lorvilia.ui.screen.device.list

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lorvilia.model.Device

internal class DeviceRowContent(
    private val currentDevice: Device,
    private val onDeviceClick: (String) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        MachineListRow(
            device = currentDevice,
            isCurrent = true,
            onClick = { onDeviceClick(currentDevice.id) }
        )
    }
}
