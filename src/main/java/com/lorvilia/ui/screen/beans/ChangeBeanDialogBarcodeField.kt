/*
 * Shows a single-line, full-width barcode field that keeps only digit characters and has a search
 * icon button at its end. The caller owns every MutableState passed in. This composable writes
 * only barcodeState itself, reading it for the field's value and the button's enabled flag. A tap
 * hands the current barcode, the context, the scope and all the other state holders to
 * changeBeanDialogLoadCatalog under its barcode argument.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Each search-state parameter is forwarded to changeBeanDialogLoadCatalog as is. None of them is
 * read or written here.
 */
@Composable
internal fun ChangeBeanDialogBarcodeField(
    barcodeState: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    model: AppViewModel,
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
    // The barcode is read once per composition. This snapshot drives both the shown text and the
    // button's enabled check, while the click handler reads barcodeState again at tap time.
    val barcode = barcodeState.value

    // onValueChange stores only the digits of each edit, so pasting "978-0 12" leaves "978012".
    // Because whitespace is never kept, isNotBlank here amounts to a non-empty check, so the
    // search button stays disabled until at least one digit is present.
    OutlinedTextField(
            value = barcode,
            onValueChange = { v -> barcodeState.value = v.filter { it.isDigit() } },
            label = { Text(stringResource(R.string.barcode)) },
            singleLine = true,
            trailingIcon = {
                IconButton(
                    onClick = {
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
                            barcode = barcodeState.value
                        )
                    },
                    enabled = barcode.isNotBlank()
                ) {
                    // This uses the same search_bag_cd description as the query button, so
                    // accessibility services announce both search buttons with one label.
                    Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search_bag_cd))
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
}
