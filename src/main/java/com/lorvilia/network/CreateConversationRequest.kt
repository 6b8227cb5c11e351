/*
 * Body for creating a conversation; unset fields stay null, and Gson omits nulls by default.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class CreateConversationRequest(
    val title: String? = null,
    @SerializedName("device_id")
    val deviceId: String? = null,
)
