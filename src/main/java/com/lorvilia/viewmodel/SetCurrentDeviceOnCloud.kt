/*
 * Passes a device id to the repository's setCurrentDevice, nothing more.
 */
package com.lorvilia.viewmodel

internal suspend fun AppViewModel.setCurrentDeviceOnCloud(deviceId: String) {
    // Repository exceptions propagate; this function updates no local state.
    repository.setCurrentDevice(deviceId)
}
