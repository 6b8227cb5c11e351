/*
 * Request body assigning a catalog bean, under a display name, to a device.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

/**
 * customInfo and roastDate default to null when the caller leaves them out.
 */
data class SetDeviceBeanRequest(
    @SerializedName("bean_catalog_id") val beanCatalogId: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("custom_info") val customInfo: Map<String, Any>? = null,
    @SerializedName("roast_date") val roastDate: String? = null,
)
