/*
 * Google sign-in output: ID token and display name, with optional email and avatar URL.
 */
package com.lorvilia.auth

data class GoogleIdTokenResult(
    val idToken: String,
    val displayName: String,
    val email: String? = null,
    val avatarUrl: String? = null,
)
