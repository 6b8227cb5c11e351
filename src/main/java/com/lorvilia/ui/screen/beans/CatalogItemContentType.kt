/*
 * Maps a list index to the content type the given function returns for that catalog item.
 */
package com.lorvilia.ui.screen.beans

class CatalogItemContentType(
    private val contentType: (com.lorvilia.network.BeanCatalogDto) -> Any?,
    private val items: List<com.lorvilia.network.BeanCatalogDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
