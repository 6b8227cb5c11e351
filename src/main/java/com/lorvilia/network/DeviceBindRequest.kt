/*
 * Request body for binding by pair code; channel defaults to app.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class DeviceBindRequest(
    @SerializedName("pair_code") val pairCode: String,
    val channel: String = "app",
)
