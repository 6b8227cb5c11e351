/*
 * The device roles; isOwner is true only for OWNER.
 */
package com.lorvilia.model

enum class DeviceRole {
    OWNER,
    MEMBER;

    val isOwner: Boolean
        get() = this == OWNER
}
