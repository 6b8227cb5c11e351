/*
 * Draws the row for one list index as a CatalogResultRow, whose click handler is a
 * SelectBeanFromCatalog built from that item and the three shared state holders.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CatalogRowItem(
    private val items: List<com.lorvilia.network.BeanCatalogDto>,
    private val selectedBean: MutableState<com.lorvilia.network.BeanCatalogDto?>,
    private val displayName: MutableState<String>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Remembering keyed on dto rebuilds the handler only when the item at this index changes.
        CatalogResultRow(dto = dto, onClick = remember(dto) { SelectBeanFromCatalog(dto, selectedBean, displayName, error) })
    }
}
