/*
 * Wraps the dialog's search state in an object that is itself a () -> Unit, so it can be passed
 * anywhere a click handler is expected and runs the template load when called.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Click handler that loads the bean templates with the dialog's state
internal class ChangeBeanDialogTemplatesAction(
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val isSearching: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val isShowingTemplates: MutableState<Boolean>,
    private val catalogLookupFailed: MutableState<Boolean>,
    private val approximateRoastLevel: MutableState<String?>,
    private val results: MutableState<List<BeanCatalogDto>>,
    private val error: MutableState<String?>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        // All ten values are passed by position, so their order must match the parameter order of
        // changeBeanDialogLoadTemplates; the constructor lists context last for the same reason.
        changeBeanDialogLoadTemplates(scope, appViewModel, isSearching, hasSearched, isShowingTemplates, catalogLookupFailed, approximateRoastLevel, results, error, context)
    }
}
