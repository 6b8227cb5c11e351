/*
 * Decoded unbind reply: an ok flag plus optional status, the affected and current device ids, and
 * error text.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class UnbindDeviceResponse(
    val ok: Boolean,
    val status: String?,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("current_device_id") val currentDeviceId: String?,
    val error: String?,
    val message: String?,
)
