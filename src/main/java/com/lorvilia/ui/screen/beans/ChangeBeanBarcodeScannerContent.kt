package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.ui.component.BarcodeScanner
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * A detected code hides the scanner and starts a catalog lookup by that barcode. All the search
 * states are passed through to changeBeanDialogLoadCatalog.
 */
@Composable
internal fun ChangeBeanBarcodeScannerContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    model: AppViewModel,
    context: Context,
    showBarcodeScanner: MutableState<Boolean>,
    barcode: MutableState<String>,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    isShowingTemplates: MutableState<Boolean>,
    catalogLookupFailed: MutableState<Boolean>,
    lastCatalogQuery: MutableState<String>,
    lastCatalogBarcode: MutableState<String>,
    results: MutableState<List<BeanCatalogDto>>,
    error: MutableState<String?>,
) {
    BarcodeScanner(
        modifier = Modifier.fillMaxSize().padding(padding),
        onBarcodeDetected = { code: String ->
            showBarcodeScanner.value = false
            barcode.value = code
            // The query is left at its default; the lookup goes by the scanned barcode.
            changeBeanDialogLoadCatalog(
                scope,
                model,
                isSearching,
                hasSearched,
                isShowingTemplates,
                catalogLookupFailed,
                lastCatalogQuery,
                lastCatalogBarcode,
                results,
                error,
                context,
                barcode = code,
            )
        },
    )
}
