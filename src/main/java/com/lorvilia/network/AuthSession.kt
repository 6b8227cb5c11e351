/*
 * Holds an access token with its expiry data and user.
 */
package com.lorvilia.network

data class AuthSession(
    val accessToken: String,
    val expiresIn: Long?,
    val expiresAtMs: Long?,
    val serverTimeMs: Long?,
    val user: AuthUserDto,
)
