/*
 * Draws a full-width outlined button whose click runs the handler that
 * ChangeBeanDialogTemplatesAction builds from the view model, a coroutine scope and the dialog's
 * search state. The button keeps no state of its own. Every holder it receives belongs to the
 * enclosing change-bean dialog, so whatever the handler writes shows up in the dialog's other
 * parts.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Button that opens manual bag entry. Its click handler comes from ChangeBeanDialogTemplatesAction,
 * which receives all the dialog's search state holders.
 */
@Composable
internal fun AddManualBagButton(
    scope: CoroutineScope,
    model: AppViewModel,
    isSearching: androidx.compose.runtime.MutableState<Boolean>,
    hasSearched: androidx.compose.runtime.MutableState<Boolean>,
    isShowingTemplates: androidx.compose.runtime.MutableState<Boolean>
,
    catalogLookupFailed: androidx.compose.runtime.MutableState<Boolean>,
    approximateRoastLevel: androidx.compose.runtime.MutableState<String?>,
    results: androidx.compose.runtime.MutableState<List<BeanCatalogDto>>,
    error: androidx.compose.runtime.MutableState<String?>,
    context: android.content.Context
) {
    // The handler is rebuilt only when scope, model or context change. The state holders are
    // captured as they were passed at that time.
    val onAddManual = remember(scope, model, context) { ChangeBeanDialogTemplatesAction(scope, model, isSearching, hasSearched, isShowingTemplates, catalogLookupFailed, approximateRoastLevel, results, error, context) }

    // onAddManual is the remembered instance, so recompositions reuse the same lambda until scope,
    // model or context changes.
    OutlinedButton(
        onClick = onAddManual,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.add_manual_bag))
    }
}
