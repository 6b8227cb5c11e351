/*
 * Forwards a device id and a member's user-device id to the repository's revokeDeviceMember.
 */
package com.lorvilia.viewmodel

internal suspend fun AppViewModel.revokeDeviceMemberOnCloud(
    deviceId: String,
    userDeviceId: String
) {
    // Repository exceptions reach the caller unchanged; no local state changes here.
    repository.revokeDeviceMember(deviceId, userDeviceId)
}
