/*
 * A plain value record of one provisioning attempt's reported status and error code.
 */
package com.lorvilia.provisioning

data class ProvisioningStatus(
    val sessionId: String,
    val attemptId: Int,
    val status: String,
    val phase: String,
    val errorCode: String?
)
