/*
 * Request body naming the target device, serialized as target_user_device_id.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class OwnershipTransferRequest(
    @SerializedName("target_user_device_id")
    val targetUserDeviceId: String
)
