/*
 * A user bound to a device, with their role.
 */
package com.lorvilia.model

data class DeviceMember(
    val userDeviceId: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
    val role: DeviceRole = DeviceRole.MEMBER,
    val boundAt: String? = null,
    val canReceiveOwnership: Boolean = false,
) {
    /**
     * True only for a non-owner with a non-blank id who can receive ownership.
     */
    val isRevocableByOwner: Boolean
        get() = !role.isOwner && canReceiveOwnership && !userDeviceId.isNullOrBlank()
}
