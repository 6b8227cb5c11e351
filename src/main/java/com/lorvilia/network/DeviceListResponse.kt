/*
 * Device list envelope: ok flag, raw data tree, parsed devices, error strings.
 */
package com.lorvilia.network

import com.google.gson.JsonElement

data class DeviceListResponse(
    val ok: Boolean?,
    val data: JsonElement?,
    val devices: List<DeviceDto>?,
    val error: String?,
    val message: String?,
)
