/*
 * Gson model of one device member entry, where snake_case JSON keys map to camelCase fields and
 * any missing key becomes null.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class DeviceMemberDto(
    @SerializedName("user_device_id")
    val userDeviceId: String?,
    @SerializedName("display_name")
    val displayName: String?,
    @SerializedName("avatar_url")
    val avatarUrl: String?,
    val role: String?,
    @SerializedName("bound_at")
    val boundAt: String?,
)
