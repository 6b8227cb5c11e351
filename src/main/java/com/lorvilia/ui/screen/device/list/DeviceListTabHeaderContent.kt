/*
 * Draws the header's add button in a row, choosing its form from device state; tapping either form
 * sets the shared showFirstDeviceChoices flag to true for its owner to act on.
 */
package com.lorvilia.ui.screen.device.list

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorvilia.model.Device

internal class DeviceListTabHeaderContent(
    private val showFirstDeviceChoices: MutableState<Boolean>,
    private val devices: State<List<Device>>,
    private val hasResolvedDevices: State<Boolean>,
    private val isLoading: State<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        when {
            devices.value.isNotEmpty() ->
                IconButton(
                    onClick = { showFirstDeviceChoices.value = true },
                    content = DeviceListSlots.addIconContent
                )

            // Reached only with an empty device list; the button is disabled while loading, and
            // when neither case holds no button is drawn.
            hasResolvedDevices.value ->
                IconButton(
                    onClick = { showFirstDeviceChoices.value = true },
                    enabled = !isLoading.value,
                    content = DeviceListSlots.addIconPrimaryContent
                )
        }
    }
}
