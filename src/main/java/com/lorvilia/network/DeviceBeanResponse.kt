/*
 * Envelope with an ok flag, an optional bean, and error text fields.
 */
package com.lorvilia.network

data class DeviceBeanResponse(
    val ok: Boolean,
    val bean: DeviceBeanDto?,
    val error: String?,
    val message: String?,
)
