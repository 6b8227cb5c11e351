/*
 * Sign-in outcome with method, access token and display name; email, avatar and session generation
 * default to null.
 */
package com.lorvilia.auth

data class AuthResult(
    val provider: LoginMethod,
    val accessToken: String,
    val displayName: String,
    val email: String? = null,
    val avatarUrl: String? = null,
    val sessionGeneration: Long? = null,
)
