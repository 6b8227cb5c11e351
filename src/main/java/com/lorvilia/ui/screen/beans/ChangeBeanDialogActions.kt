/*
 * Runs the change-bean dialog's network actions: catalog lookups by text or barcode, the
 * similar-bean template list, and saving the chosen bean to the machine. Each function first sets
 * its busy and error holders on the caller's thread. It then launches the request in the given
 * scope and writes the outcome back into the same holders. The catalog and template loaders share
 * results, so isShowingTemplates records which one filled it last. SearchContent and the retry
 * notices read these flags to decide what to draw.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.network.ApiException
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.SetDeviceBeanRequest
import com.lorvilia.network.userMessageOr
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How many catalog beans one lookup shows. */
private const val CATALOG_RESULT_LIMIT = 20

/**
 * Looks beans up in the catalog and shows them as search results (not templates). A non-blank
 * [barcode] is looked up by that code alone; otherwise the trimmed [query] is searched as text.
 * The lookup actually sent is kept in [lastCatalogQuery] / [lastCatalogBarcode] (the unused one
 * blank), so a retry repeats it. A failure empties the results and sets [catalogLookupFailed] and
 * [error].
 */
internal fun changeBeanDialogLoadCatalog(
    scope: CoroutineScope,
    model: AppViewModel,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    isShowingTemplates: MutableState<Boolean>,
    catalogLookupFailed: MutableState<Boolean>,
    lastCatalogQuery: MutableState<String>,
    lastCatalogBarcode: MutableState<String>,
    results: MutableState<List<BeanCatalogDto>>,
    error: MutableState<String?>,
    context: Context,
    query: String? = null,
    barcode: String? = null,
) {
    // The barcode wins over the text. For barcode " 4006 " and query "arabica", code is "4006" and
    // text is "", so only the barcode is sent and stored. With a blank barcode, the trimmed query
    // is used instead.
    val code = barcode?.trim().orEmpty()
    val text = if (code.isEmpty()) query?.trim().orEmpty() else ""
    lastCatalogQuery.value = text
    lastCatalogBarcode.value = code
    // These holders are set before the launch. The spinner then appears, and any earlier failure
    // notice and error clear, as soon as the tap is handled, before the request returns.
    isSearching.value = true
    isShowingTemplates.value = false
    catalogLookupFailed.value = false
    error.value = null
    scope.launch {
        // ifEmpty turns the blank one into null, so at most one of query and barcode reaches the
        // catalog call. When both are blank, both are null.
        model.searchBeanCatalog(
            query = text.ifEmpty { null },
            barcode = code.ifEmpty { null },
            limit = CATALOG_RESULT_LIMIT,
        ).onSuccess {
            results.value = it
        }.onFailure {
            results.value = emptyList()
            catalogLookupFailed.value = true
            error.value = it.userMessageOr(context.getString(R.string.beans_search_again_later))
        }
        // These run after either branch, so the spinner stops once the request completes, whether
        // it succeeded or failed. hasSearched lets SearchContent show its no-results text only
        // after a finished lookup.
        isSearching.value = false
        hasSearched.value = true
    }
}

/**
 * Loads the beans similar to the user's bag as templates to start from: the catalog's beans of
 * [approximateRoastLevel], or all of them while no roast is picked. A failure empties the list and
 * sets [catalogLookupFailed] and [error], which the similar-beans notice shows with a retry.
 */
internal fun changeBeanDialogLoadTemplates(
    scope: CoroutineScope,
    appViewModel: AppViewModel,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    isShowingTemplates: MutableState<Boolean>,
    catalogLookupFailed: MutableState<Boolean>,
    approximateRoastLevel: MutableState<String?>,
    results: MutableState<List<BeanCatalogDto>>,
    error: MutableState<String?>,
    context: Context,
) {
    // The catalog can only be searched by text or barcode, so the roast is matched here.
    val roastLevel = approximateRoastLevel.value
    isSearching.value = true
    isShowingTemplates.value = true
    catalogLookupFailed.value = false
    error.value = null
    scope.launch {
        // With roast "medium", only beans whose roastLevel equals "medium" exactly are kept, and
        // beans with no roast level drop out. With no roast picked, the whole list is kept.
        appViewModel.searchBeanCatalog().onSuccess { beans ->
            results.value = beans.filter { roastLevel == null || it.roastLevel == roastLevel }
        }.onFailure {
            results.value = emptyList()
            catalogLookupFailed.value = true
            error.value = it.userMessageOr(context.getString(R.string.beans_similar_unavailable))
        }
        isSearching.value = false
        hasSearched.value = true
    }
}

/** The search field's search button: hides the keyboard and searches the catalog for the text. */
internal class CatalogSearchActions(
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val query: MutableState<String>,
    private val isSearching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val isShowingTemplates: MutableState<Boolean>,
    private val catalogLookupFailed: MutableState<Boolean>,
    private val lastCatalogQuery: MutableState<String>,
    private val lastCatalogBarcode: MutableState<String>,
    private val results: MutableState<List<BeanCatalogDto>>,
    private val error: MutableState<String?>,
) {
    /**
     * Only the query is passed, so barcode stays null and this is always a text search. A blank
     * query ends up sent with neither text nor barcode.
     */
    operator fun invoke(target: String, keyboard: SoftwareKeyboardController?) {
        keyboard?.hide()
        changeBeanDialogLoadCatalog(
            scope = scope,
            model = appViewModel,
            isSearching = isSearching,
            hasSearched = hasSearched,
            isShowingTemplates = isShowingTemplates,
            catalogLookupFailed = catalogLookupFailed,
            lastCatalogQuery = lastCatalogQuery,
            lastCatalogBarcode = lastCatalogBarcode,
            results = results,
            error = error,
            context = context,
            query = target,
        )
    }
}

/**
 * The name a picked catalog bean starts with: its brand and name, the brand left out when the name
 * already holds it.
 */
internal fun defaultDisplayName(bean: BeanCatalogDto): String {
    // Brand "Hill" with name "hill blend" gives "hill blend", since the match ignores case. With
    // name "Blend" it gives "Hill Blend". A null or blank brand leaves the name as it is.
    val brand = bean.brand?.trim().orEmpty()
    return if (brand.isEmpty() || bean.name.contains(brand, ignoreCase = true)) bean.name else "$brand ${bean.name}"
}

/**
 * Saves the selected bean as the machine's current bean, with the trimmed name and the optional
 * roast date and note. A 409 means the machine's bean changed meanwhile ([onActiveBeanConflict]);
 * any other failure is shown in [error].
 */
internal fun saveBean(
    scope: CoroutineScope,
    selectedBean: MutableState<BeanCatalogDto?>,
    displayName: MutableState<String>,
    appViewModel: AppViewModel,
    device: Device,
    onSaved: (DeviceBeanDto) -> Unit,
    isSaving: MutableState<Boolean>,
    note: MutableState<String>,
    roastDate: MutableState<String>,
    onActiveBeanConflict: () -> Unit,
    context: Context,
    error: MutableState<String?>,
) {
    // Returns without a request when no bean is picked, when the trimmed name is empty, or when a
    // save is already running. A second tap therefore can't send a second request.
    val bean = selectedBean.value ?: return
    val name = displayName.value.trim()
    if (name.isEmpty() || isSaving.value) return
    // A blank note or roast date is sent as null. A note is wrapped as a one-entry map under
    // "note". The roast date goes as trimmed text and is not parsed.
    val request = SetDeviceBeanRequest(
        beanCatalogId = bean.id,
        displayName = name,
        customInfo = note.value.trim().takeIf { it.isNotEmpty() }?.let { mapOf("note" to it) },
        roastDate = roastDate.value.trim().takeIf { it.isNotEmpty() },
    )
    isSaving.value = true
    error.value = null
    scope.launch {
        appViewModel.setDeviceBean(device.id, request).onSuccess {
            isSaving.value = false
            onSaved(it)
        }.onFailure {
            isSaving.value = false
            // A 409 leaves error unset and hands off to onActiveBeanConflict. Every other failure,
            // including ones that aren't ApiException, gets a message, with the save-failed text
            // as the fallback.
            if (it is ApiException && it.statusCode == 409) {
                onActiveBeanConflict()
            } else {
                error.value = it.userMessageOr(context.getString(R.string.beans_save_failed))
            }
        }
    }
}
