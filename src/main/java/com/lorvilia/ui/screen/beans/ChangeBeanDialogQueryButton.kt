/*
 * Draws a search icon button for the dialog's free-text query. On each tap it reads queryState's
 * current value and forwards it, along with the context, the scope and the same shared
 * search-state holders the barcode field uses, to changeBeanDialogLoadCatalog under its query
 * named argument. The button itself never writes any of those states and leaves them all for the
 * loader to handle.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Search button for the free-text query. It passes the query to changeBeanDialogLoadCatalog instead of a barcode.
 */
@Composable
private fun ChangeBeanDialogQueryButton(
    scope: CoroutineScope,
    model: AppViewModel,
    queryState: androidx.compose.runtime.MutableState<String>,
    isSearching: androidx.compose.runtime.MutableState<Boolean>,
    hasSearched: androidx.compose.runtime.MutableState<Boolean>,
    isShowingTemplates: androidx.compose.runtime.MutableState<Boolean>,
    catalogLookupFailed: androidx.compose.runtime.MutableState<Boolean>,
    lastCatalogQuery: androidx.compose.runtime.MutableState<String>,
    lastCatalogBarcode: androidx.compose.runtime.MutableState<String>,
    results: androidx.compose.runtime.MutableState<List<BeanCatalogDto>>,
    error: androidx.compose.runtime.MutableState<String?>,
    context: android.content.Context
) {
    // There is no enabled check, so a tap always calls changeBeanDialogLoadCatalog. An empty or blank query is
    // passed through unchanged.
    IconButton(
            onClick = {
                val query = queryState.value
                changeBeanDialogLoadCatalog(
                    scope = scope,
                    model = model,
                    isSearching = isSearching,
                    hasSearched = hasSearched,
                    isShowingTemplates = isShowingTemplates,
                    catalogLookupFailed = catalogLookupFailed,
                    lastCatalogQuery = lastCatalogQuery,
                    lastCatalogBarcode = lastCatalogBarcode,
                    results = results,
                    error = error,
                    context = context,
                    query = query
                )
            }
    ) {
        // The icon reuses the search_bag_cd string that the barcode field's button uses. Both
        // search actions therefore share one accessibility label, and a screen reader does not
        // tell the query search apart from the barcode search.
        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search_bag_cd))
    }
}
