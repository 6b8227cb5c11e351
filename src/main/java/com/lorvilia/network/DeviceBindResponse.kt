/*
 * Gson mapping of the outcome of a bind request.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class DeviceBindResponse(
    val ok: Boolean,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName(value = "device_name", alternate = ["nickname", "name"])
    val deviceName: String?,
    val error: String?,
    val message: String?,
)
