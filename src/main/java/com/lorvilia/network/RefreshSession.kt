/*
 * Pairs an access token with a session generation number as one value.
 */
package com.lorvilia.network

data class RefreshSession(
    val accessToken: String,
    val sessionGeneration: Long,
)
