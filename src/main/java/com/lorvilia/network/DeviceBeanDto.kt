/*
 * Gson mapping of one bean record tied to a device, with snake_case JSON keys mapped to camelCase
 * properties.
 */
package com.lorvilia.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class DeviceBeanDto(
    val id: String,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("bean_catalog_id") val beanCatalogId: String?,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("bean_snapshot") val beanSnapshot: JsonObject?,
    @SerializedName("roast_date") val roastDate: String?,
    val status: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?,
)
