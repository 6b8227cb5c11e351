/*
 * Represents a failed API call with an optional HTTP status, server error code and session
 * generation. It classifies the failure as unauthorized or as a terminal refresh failure.
 */
package com.lorvilia.network

class ApiException(
    val statusCode: Int? = null,
    val errorCode: String? = null,
    override val message: String,
    val serverMessage: String? = null,
    val sessionGeneration: Long? = null,
) : Exception(message) {
    val isUnauthorized: Boolean
        get() = statusCode == 401 ||
            errorCode == "unauthorized" ||
            errorCode == "token_expired"

    val isTerminalRefreshFailure: Boolean
        get() = statusCode == 401 || errorCode in TERMINAL_REFRESH_ERROR_CODES

    /**
     * Copies every field into a new instance, replacing only sessionGeneration, and leaves the
     * receiver unchanged.
     */
    fun forSessionGeneration(generation: Long): ApiException {
        return ApiException(statusCode, errorCode, message, serverMessage, generation)
    }

    private companion object {
        val TERMINAL_REFRESH_ERROR_CODES = setOf(
            "invalid_refresh_token",
            "refresh_token_expired",
            "refresh_token_reused",
            "session_revoked",
        )
    }
}
