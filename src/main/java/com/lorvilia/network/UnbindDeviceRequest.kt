/*
 * Request body for unbinding a device, optionally naming a replacement device and a user device to
 * take over ownership.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class UnbindDeviceRequest(
    @SerializedName("replacement_device_id") val replacementDeviceId: String? = null,
    @SerializedName("transfer_owner_to_user_device_id") val transferOwnerToUserDeviceId: String? = null,
)
