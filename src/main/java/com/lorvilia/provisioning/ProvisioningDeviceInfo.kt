/*
 * Identity and session details that connect reads from the device-info reply.
 */
package com.lorvilia.provisioning

data class ProvisioningDeviceInfo(
    val deviceId: String,
    val displaySuffix: String,
    val sessionId: String,
)
