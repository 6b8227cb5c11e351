/*
 * Picks one of three full-screen scaffolds for changing a device's bean, checked in order: barcode
 * scanner, catalog search, then the editor for a chosen catalog entry. The class holds no state of
 * its own, since every field is a caller-owned state holder or callback. The child composables
 * write to those same holders, so setting showBarcodeScanner or selectedBean makes Content take a
 * different branch on the next recomposition. The scanner and search branches share the search
 * holders (barcode, results, error and the last query and barcode), so results from a scan are
 * still there when search is shown.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvilia.model.Device
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Only references are kept, so a new instance built on recomposition behaves the same as long as
 * the caller passes the same holders.
 */
internal class ChangeBeanDialogBody(
    private val showBarcodeScanner: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val barcode: MutableState<String>,
    private val isSearching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val isShowingTemplates: MutableState<Boolean>,
    private val catalogLookupFailed: MutableState<Boolean>,
    private val lastCatalogQuery: MutableState<String>,
    private val lastCatalogBarcode: MutableState<String>,
    private val results: MutableState<List<BeanCatalogDto>>,
    private val error: MutableState<String?>,
    private val selectedBean: MutableState<BeanCatalogDto?>,
    private val showBarcodeInput: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val approximateRoastLevel: MutableState<String?>,
    private val displayName: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val device: Device,
    private val onSaved: (DeviceBeanDto) -> Unit,
    private val onActiveBeanConflict: () -> Unit,
    private val showOptionalInfo: MutableState<Boolean>,
    private val roastDate: MutableState<String>,
    private val note: MutableState<String>
) {
    // Shows the barcode scanner, the catalog search, or the editor for the selected bean.
    @Composable
    fun Content() {
        // The scanner flag is checked first, so it wins over everything else: with the flag true
        // and selectedBean non-null, the scanner still shows.
        if (showBarcodeScanner.value) {
            Scaffold(
                topBar = { ScannerTopBar(showBarcodeScanner, onDismiss) },
                content = { padding ->
                    ChangeBeanBarcodeScannerContent(
                    padding,
                    scope,
                    appViewModel,
                    context,
                    showBarcodeScanner,
                    barcode,
                    isSearching,
                    hasSearched,
                    isShowingTemplates,
                    catalogLookupFailed,
                    lastCatalogQuery,
                    lastCatalogBarcode,
                    results,
                    error
                    )
                }
            )
            // Returning here keeps the search or editor scaffold from also being emitted in the
            // same composition.
            return
        }
        // A null selection shows search. SearchContent gets selectedBean and displayName, so
        // picking a result can set both and move to the editor.
        if (selectedBean.value == null) {
            Scaffold(
                topBar = { SearchTopBar(onDismiss) },
                content = { padding ->
                    SearchContent(
                    padding,
                    scope,
                    appViewModel,
                    context,
                    showBarcodeScanner,
                    showBarcodeInput,
                    barcode,
                    isSearching,
                    hasSearched,
                    isShowingTemplates,
                    catalogLookupFailed,
                    lastCatalogQuery,
                    lastCatalogBarcode,
                    results,
                    error,
                    query,
                    approximateRoastLevel,
                    selectedBean,
                    displayName
                    )
                }
            )
            return
        }

        // The null case has already returned above, so the elvis only gives a non-null local.
        // EditBeanContent's result is then invoked with the scaffold padding.
        val selected = selectedBean.value ?: return
        // EditTopBar and EditBeanContent also receive selectedBean, so they can clear it and
        // return to search.
        Scaffold(
            topBar = { EditTopBar(isSaving, selectedBean, onDismiss) },
            content = { padding ->
                EditBeanContent(
                scope,
                appViewModel,
                device,
                onSaved,
                onActiveBeanConflict,
                context,
                selected,
                displayName,
                showOptionalInfo,
                roastDate,
                note,
                isSaving,
                selectedBean,
                error
                )(padding)
            }
        )
    }

}
