/*
 * Runs refreshDevices and hands its Result, success or failure, to onComplete.
 */
package com.lorvilia.viewmodel

import com.lorvilia.model.Device

internal suspend fun AppViewModel.refreshDevicesAsync(
    onComplete: (Result<List<Device>>) -> Unit
) {
    onComplete(refreshDevices())
}
