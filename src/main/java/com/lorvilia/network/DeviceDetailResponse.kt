/*
 * Detail envelope with a nullable ok, raw untyped data and a typed device.
 */
package com.lorvilia.network

import com.google.gson.JsonElement

data class DeviceDetailResponse(
    val ok: Boolean?,
    val data: JsonElement?,
    val device: DeviceDto?,
    val error: String?,
    val message: String?,
)
