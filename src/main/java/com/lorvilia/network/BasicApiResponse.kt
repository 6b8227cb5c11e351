/*
 * Response shape holding a success flag plus optional error and message text.
 */
package com.lorvilia.network

data class BasicApiResponse(
    val ok: Boolean,
    val error: String?,
    val message: String?
)
