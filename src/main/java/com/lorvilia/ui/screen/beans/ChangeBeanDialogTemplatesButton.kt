/*
 * Renders a full-width outlined button whose click loads bean templates. It passes the dialog's
 * shared search, result and error state to changeBeanDialogLoadTemplates, the same function
 * ChangeBeanDialogTemplatesAction calls.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class ChangeBeanDialogTemplatesButton(
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val isSearching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val isShowingTemplates: MutableState<Boolean>,
    private val catalogLookupFailed: MutableState<Boolean>,
    private val approximateRoastLevel: MutableState<String?>,
    private val results: MutableState<List<BeanCatalogDto>>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The lambda is rebuilt only when scope, appViewModel or context change; the MutableState
        // holders it captures are not keys, so the first ones seen at this call site stay in use.
        // Named arguments keep the mapping correct even though the constructor lists context
        // third.
        val onClick : () -> Unit = remember(scope, appViewModel, context) {
            { changeBeanDialogLoadTemplates(
                scope = scope,
                appViewModel = appViewModel,
                isSearching = isSearching,
                hasSearched = hasSearched,
                isShowingTemplates = isShowingTemplates,
                catalogLookupFailed = catalogLookupFailed,
                approximateRoastLevel = approximateRoastLevel,
                results = results,
                error = error,
                context = context
            ) }
        }
        // The button's content comes from the shared
        // ChangeBeanDialogSlots.showSimilarButtonContent slot rather than being declared inline.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            content = ChangeBeanDialogSlots.showSimilarButtonContent
        )
    }
}
