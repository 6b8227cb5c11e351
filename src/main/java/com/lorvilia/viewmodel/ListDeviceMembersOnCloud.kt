/*
 * Fetches a device's member list from the repository.
 */
package com.lorvilia.viewmodel

import com.lorvilia.model.DeviceMember

internal suspend fun AppViewModel.listDeviceMembersOnCloud(deviceId: String): List<DeviceMember> =
    repository.listDeviceMembers(deviceId)
