/*
 * Request body carrying the new nickname to give a device.
 */
package com.lorvilia.network

data class RenameDeviceRequest(
    val nickname: String,
)
