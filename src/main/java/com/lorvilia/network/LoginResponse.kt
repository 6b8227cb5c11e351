/*
 * Gson-mapped login result in which every field but ok is nullable, so callers check each one
 * before use.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps each camelCase property to its snake_case JSON key.
 */
data class LoginResponse(
    val ok: Boolean,
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("expires_in")
    val expiresIn: Long?,
    @SerializedName("expires_at_ms")
    val expiresAtMs: Long?,
    @SerializedName("server_time_ms")
    val serverTimeMs: Long?,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("refresh_expires_at_ms")
    val refreshExpiresAtMs: Long?,
    val user: AuthUserDto?,
    val error: String?,
    val message: String?
)
