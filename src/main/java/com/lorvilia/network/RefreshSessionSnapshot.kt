package com.lorvilia.network

/**
 * Immutable view of the refresh token together with its generation counter.
 */
data class RefreshSessionSnapshot(
    val refreshToken: String?,
    val generation: Long,
)
