/*
 * Wraps a command status lookup: an ok flag, the optional command, and error and message.
 */
package com.lorvilia.network

data class CommandStatusResponse(
    val ok: Boolean,
    val command: CommandStatusDto?,
    val error: String?,
    val message: String?,
)
