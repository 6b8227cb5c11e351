/*
 * Gson-mapped user record whose snake_case JSON keys map to camelCase fields; only id is non-null.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class AuthUserDto(
    val id: String,
    @SerializedName("display_name")
    val displayName: String?,
    @SerializedName("primary_email")
    val primaryEmail: String?,
    @SerializedName("avatar_url")
    val avatarUrl: String?
)
