package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TemplateRowItem(
    private val items: List<com.lorvilia.network.BeanCatalogDto>,
    private val selectedBean: MutableState<com.lorvilia.network.BeanCatalogDto?>,
    private val displayName: MutableState<String>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Templates use the catalog row layout, and a click selects the bean the same way. The lambda is
        // keyed on dto only.
        CatalogResultRow(dto = dto, onClick = remember(dto) { SelectBeanFromCatalog(dto, selectedBean, displayName, error) })
    }
}
