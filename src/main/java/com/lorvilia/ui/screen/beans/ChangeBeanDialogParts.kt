/*
 * Draws the change-bean dialog's search screen and the pieces of its editor in Compose.
 * SearchContent builds one LazyColumn from the dialog's shared state holders: the scan and barcode
 * buttons, the text search field, a spinner, the catalog results with their failure or empty
 * state, and the similar-bean section. Which result list appears depends only on
 * isShowingTemplates, since both lists read the same results. The row, summary and picker
 * composables draw a catalog bean or a roast choice and pass taps back through callbacks or state
 * writes.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.ui.component.beanFlavorLabel
import com.lorvilia.ui.component.beanOriginLabel
import com.lorvilia.ui.component.beanRoastLabel
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** Roast keys offered by the approximate-roast picker, lightest first (see beanRoastLabel). */
private val APPROXIMATE_ROAST_KEYS = listOf("light", "light_medium", "medium", "medium_dark", "dark")

/**
 * The search screen of the change-bean dialog: scan or type a barcode, search by text, the catalog
 * results with their error or empty state, then the similar beans for an approximate roast.
 * Results fill the same list whether they come from a search or are similar beans;
 * isShowingTemplates tells which.
 */
@Composable
internal fun SearchContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    appViewModel: AppViewModel,
    context: Context,
    showBarcodeScanner: MutableState<Boolean>,
    showBarcodeInput: MutableState<Boolean>,
    barcode: MutableState<String>,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    isShowingTemplates: MutableState<Boolean>,
    catalogLookupFailed: MutableState<Boolean>,
    lastCatalogQuery: MutableState<String>,
    lastCatalogBarcode: MutableState<String>,
    results: MutableState<List<BeanCatalogDto>>,
    error: MutableState<String?>,
    query: MutableState<String>,
    approximateRoastLevel: MutableState<String?>,
    selectedBean: MutableState<BeanCatalogDto?>,
    displayName: MutableState<String>,
) {
    // Results are read once, so both list branches and the empty check below use the same snapshot
    // in this composition.
    val items = results.value
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ChangeBeanDialogButtonRow(showBarcodeScanner, showBarcodeInput)(this) }
        // The barcode entry field is part of the list only while showBarcodeInput is true.
        if (showBarcodeInput.value) {
            item {
                ChangeBeanDialogBarcodeField(
                    barcode, scope, appViewModel, isSearching, hasSearched, isShowingTemplates,
                    catalogLookupFailed, lastCatalogQuery, lastCatalogBarcode, results, error, context,
                )
            }
        }
        item {
            CatalogSearchField(
                query, scope, appViewModel, context, isSearching, hasSearched, isShowingTemplates,
                catalogLookupFailed, lastCatalogQuery, lastCatalogBarcode, results, error,
            )(this)
        }
        // The spinner appears for either kind of lookup, above both result lists, because both the
        // catalog loader and the template loader set isSearching.
        if (isSearching.value) {
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        // The catalog rows and the template rows are exclusive branches on isShowingTemplates. The
        // same bean ids are therefore used as keys in at most one items block per composition and
        // never collide.
        if (!isShowingTemplates.value) {
            // The loader empties results on failure, so after a failed lookup the notice stands
            // alone with no rows under it.
            if (catalogLookupFailed.value) {
                item {
                    CatalogSearchErrorNotice(
                        scope, appViewModel, context, error, lastCatalogQuery, lastCatalogBarcode,
                        isSearching, hasSearched, isShowingTemplates, catalogLookupFailed, results,
                    )(this)
                }
            }
            items(
                count = items.size,
                key = CatalogItemKey({ it.id }, items),
                contentType = CatalogItemContentType(CatalogNullContentType, items),
            ) { index -> CatalogRowItem(items, selectedBean, displayName, error)(this, index) }
            // A search that found nothing offers to add the bag from a similar bean.
            if (hasSearched.value && !isSearching.value && !catalogLookupFailed.value && items.isEmpty()) {
                // This needs a finished, successful lookup with no hits. Before the first search,
                // hasSearched is false and nothing shows here. After a failed lookup, the error
                // notice takes this place.
                item {
                    Text(
                        text = stringResource(R.string.beans_search_no_results),
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurfaceVariant,
                    )
                }
                item {
                    AddManualBagButton(
                        scope, appViewModel, isSearching, hasSearched, isShowingTemplates,
                        catalogLookupFailed, approximateRoastLevel, results, error, context,
                    )
                }
            }
        }
        // The similar-bean section is drawn in both modes, so the roast picker and its button stay
        // reachable after a text search.
        item {
            Text(
                text = stringResource(R.string.beans_similar_hint),
                style = MaterialTheme.typography.titleSmall,
                color = onSurface,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        item { ApproximateRoastField(approximateRoastLevel)(this) }
        item {
            ChangeBeanDialogTemplatesButton(
                scope, appViewModel, context, isSearching, hasSearched, isShowingTemplates,
                catalogLookupFailed, approximateRoastLevel, results, error,
            )(this)
        }
        // In template mode, the catalog notice and catalog rows above are skipped, and a failure
        // shows through SimilarBeansNotice instead.
        if (isShowingTemplates.value) {
            if (catalogLookupFailed.value) {
                item {
                    SimilarBeansNotice(
                        scope, appViewModel, context, error, isSearching, hasSearched,
                        isShowingTemplates, catalogLookupFailed, approximateRoastLevel, results,
                    )(this)
                }
            }
            items(
                count = items.size,
                key = TemplateItemKey({ it.id }, items),
                contentType = TemplateItemContentType(TemplateNullContentType, items),
            ) { index -> TemplateRowItem(items, selectedBean, displayName, error)(this, index) }
        }
    }
}

/**
 * The editor's bar: back to the search (keeping the dialog's search state) and close. Both wait
 * while the bean is being saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditTopBar(
    isSaving: MutableState<Boolean>,
    selectedBean: MutableState<BeanCatalogDto?>,
    onDismiss: () -> Unit,
) {
    // Back only clears selectedBean and touches no other holder. Both buttons are disabled while
    // isSaving is true, so the editor can't be left while saveBean is still waiting.
    TopAppBar(
        title = { Text(stringResource(R.string.beans_edit_title)) },
        navigationIcon = {
            IconButton(
                onClick = { selectedBean.value = null },
                enabled = !isSaving.value,
                content = ChangeBeanDialogSlots.backIcon,
            )
        },
        actions = {
            IconButton(
                onClick = onDismiss,
                enabled = !isSaving.value,
                content = ChangeBeanDialogSlots.closeIcon,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceBright,
        ),
    )
}

/** One catalog bean in a result list: name, then brand, roast and origins. */
@Composable
internal fun CatalogResultRow(
    dto: BeanCatalogDto,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole card a single click target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceContainerLowest,
    ) {
        // The name is cut to one line with an ellipsis. The facts line below has no line limit.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = dto.name,
                style = MaterialTheme.typography.titleSmall,
                color = onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The facts read brand, then roast label, then origin labels, joined by middle dots. A
            // blank brand or a null roast is left out, and if nothing remains the second line is
            // not drawn. For example, brand "Hill", a roast and two origins give four parts.
            val facts = listOfNotNull(dto.brand?.takeIf { it.isNotBlank() }) + beanFacts(dto)
            if (facts.isNotEmpty()) {
                Text(text = facts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
            }
        }
    }
}

/** Chips for the roast keys; the picked one is selected, and a tap picks another. */
@Composable
internal fun ApproximateRoastPicker(
    roast: String?,
    onChange: (String) -> Unit,
) {
    // The row scrolls sideways, so all five chips stay reachable when they don't fit the width.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping the chip that is already selected calls onChange with the same key, so the
        // picker never sets the roast back to null. A key that has no label is shown as the raw
        // key.
        APPROXIMATE_ROAST_KEYS.forEach { key ->
            FilterChip(
                selected = roast == key,
                onClick = { onChange(key) },
                label = { Text(beanRoastLabel(key) ?: key) },
            )
        }
    }
}

/** The picked bean at the top of the editor: brand, name, roast / origins and flavour notes. */
@Composable
internal fun SelectedBeanSummary(bean: BeanCatalogDto) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The brand line is drawn only for a non-blank brand, so a bean without one starts at its
        // name.
        bean.brand?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, style = MaterialTheme.typography.labelMedium, color = primary)
        }
        Text(text = bean.name, style = MaterialTheme.typography.titleLarge, color = onSurface)
        val facts = beanFacts(bean)
        if (facts.isNotEmpty()) {
            Text(text = facts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
        }
        // Each flavour note goes through beanFlavorLabel. A null list gives no flavour line.
        val flavors = bean.flavorNotes.orEmpty().map { beanFlavorLabel(it) }
        if (flavors.isNotEmpty()) {
            Text(text = flavors.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = primary)
        }
    }
}

/** Roast and origins of a catalog bean, as labels. */
@Composable
private fun beanFacts(bean: BeanCatalogDto): List<String> =
    listOfNotNull(bean.roastLevel?.let { beanRoastLabel(it) }) + bean.origins.orEmpty().map { beanOriginLabel(it) }
