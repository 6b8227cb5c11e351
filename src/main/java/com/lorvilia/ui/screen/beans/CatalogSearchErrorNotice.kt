/*
 * Shows a failed catalog lookup as an error card with a retry button inside the bean search list.
 * The card's message is the stored error, or a general try-again text when error is null. Retry
 * calls changeBeanDialogLoadCatalog with the same state holders the dialog uses. The spinner,
 * results, error and failure flag it writes therefore appear in the list without further wiring.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Retry notice for the bean search list. It shares the dialog's state holders, so a retry writes
 * its progress, results and error back into them.
 */
internal class CatalogSearchErrorNotice(
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val error: MutableState<String?>,
    private val lastCatalogQuery: MutableState<String>,
    private val lastCatalogBarcode: MutableState<String>,
    private val isSearching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val isShowingTemplates: MutableState<Boolean>,
    private val catalogLookupFailed: MutableState<Boolean>,
    private val results: MutableState<List<BeanCatalogDto>>
) {
    /**
     * itemScope is never read, so the card looks the same in any list item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        InlineNoticeCard(
            title = stringResource(R.string.beans_search_failed_title),
            message = error.value ?: stringResource(R.string.beans_search_again_later),
            tone = InlineNoticeTone.ERROR,
            actionLabel = stringResource(R.string.beans_search_again),
            // Retry repeats the last catalog lookup with the query and barcode read at click time
            onAction = remember(scope, appViewModel, context) {
                { changeBeanDialogLoadCatalog(scope, appViewModel, isSearching, hasSearched, isShowingTemplates, catalogLookupFailed, lastCatalogQuery, lastCatalogBarcode, results, error, context, query = lastCatalogQuery.value, barcode = lastCatalogBarcode.value); Unit }
            }
        )
    }
}
