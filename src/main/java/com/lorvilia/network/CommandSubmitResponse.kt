/*
 * Carries a command submission reply: ok flag, optional data, error and message.
 */
package com.lorvilia.network

data class CommandSubmitResponse(
    val ok: Boolean,
    val data: CommandData?,
    val error: String?,
    val message: String?,
)
