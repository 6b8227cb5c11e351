/*
 * Carries a refresh token, which Gson reads and writes under the JSON key refresh_token.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class RefreshSessionRequest(
    @SerializedName("refresh_token") val refreshToken: String,
)
