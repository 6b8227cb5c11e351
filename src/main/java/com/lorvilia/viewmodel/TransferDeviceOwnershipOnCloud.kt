/*
 * Forwards a device id and the target user-device id to the repository's transferDeviceOwnership
 * call.
 */
package com.lorvilia.viewmodel

internal suspend fun AppViewModel.transferDeviceOwnershipOnCloud(
    deviceId: String,
    targetUserDeviceId: String
) {
    // Repository exceptions propagate to the caller; nothing local is updated here.
    repository.transferDeviceOwnership(deviceId, targetUserDeviceId)
}
