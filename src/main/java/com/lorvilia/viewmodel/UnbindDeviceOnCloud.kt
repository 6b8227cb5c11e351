/*
 * Extension on AppViewModel that sends an unbind request for a device through its repository and
 * returns the response unchanged.
 */
package com.lorvilia.viewmodel

import com.lorvilia.network.UnbindDeviceRequest
import com.lorvilia.network.UnbindDeviceResponse

suspend fun AppViewModel.unbindDeviceOnCloud(
    deviceId: String,
    replacementDeviceId: String?,
    transferOwnerToUserDeviceId: String?,
): UnbindDeviceResponse = repository.unbindDevice(
    deviceId = deviceId,
    // Blank ids are sent as null.
    request = UnbindDeviceRequest(
        replacementDeviceId = replacementDeviceId?.ifBlank { null },
        transferOwnerToUserDeviceId = transferOwnerToUserDeviceId?.ifBlank { null },
    ),
)
