/*
 * Request body whose one token Gson serializes under the key id_token.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class GoogleLoginRequest(
    @SerializedName("id_token")
    val idToken: String
)
