/*
 * Shows an error notice when similar beans can't be loaded, with a button to fetch them again. The
 * message comes from the shared error state, or from generic text when that state is null.
 * Retrying passes every shared state to changeBeanDialogLoadTemplates, which writes results and
 * flags back into them for the other dialog pieces.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class SimilarBeansNotice(
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val isSearching: androidx.compose.runtime.MutableState<Boolean>,
    private val hasSearched: androidx.compose.runtime.MutableState<Boolean>,
    private val isShowingTemplates: androidx.compose.runtime.MutableState<Boolean>,
    private val catalogLookupFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val approximateRoastLevel: androidx.compose.runtime.MutableState<String?>,
    private val results: androidx.compose.runtime.MutableState<List<BeanCatalogDto>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        run {
            // Strings are resolved here during composition, because stringResource is composable
            // and cannot be called from the plain onAction lambda.
            val title = androidx.compose.ui.res.stringResource(id = com.lorvilia.R.string.beans_similar_load_failed_title)
            val errorText = error.value
            // Only a null error falls back to the beans_similar_unavailable resource, and any
            // non-null text is shown exactly as given.
            val message = if (errorText != null) {
                errorText
            } else {
                androidx.compose.ui.res.stringResource(id = com.lorvilia.R.string.beans_similar_unavailable)
            }
            // The tone is always ERROR, whether the message came from the error state or from the
            // fallback text.
            val tone = InlineNoticeTone.ERROR
            val actionLabel = androidx.compose.ui.res.stringResource(id = com.lorvilia.R.string.beans_fetch_again)
            // The retry action calls changeBeanDialogLoadTemplates again with the same shared
            // states, including the current approximate roast level.
            val onAction: () -> Unit = { changeBeanDialogLoadTemplates(scope, appViewModel, isSearching, hasSearched, isShowingTemplates, catalogLookupFailed, approximateRoastLevel, results, error, context) }
            InlineNoticeCard(title, message, tone = tone, actionLabel = actionLabel, onAction = onAction)
        }
    }
}
