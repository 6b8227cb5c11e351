/*
 * State envelope keeping its payload as an untyped data tree beside the ok and error fields.
 */
package com.lorvilia.network

import com.google.gson.JsonElement

data class DeviceStateResponse(
    val ok: Boolean?,
    val data: JsonElement?,
    val error: String?,
    val message: String?,
)
