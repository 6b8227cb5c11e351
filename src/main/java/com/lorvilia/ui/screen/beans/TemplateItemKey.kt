/*
 * Turns a per-item key function into an index-based one over the captured list.
 */
package com.lorvilia.ui.screen.beans

class TemplateItemKey(
    private val key: (com.lorvilia.network.BeanCatalogDto) -> Any,
    private val items: List<com.lorvilia.network.BeanCatalogDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
