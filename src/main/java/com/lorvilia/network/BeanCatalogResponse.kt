/*
 * Wraps a bean catalog reply: an ok flag plus nullable beans, error and message fields.
 */
package com.lorvilia.network

data class BeanCatalogResponse(
    val ok: Boolean,
    val beans: List<BeanCatalogDto>?,
    val error: String?,
    val message: String?,
)
