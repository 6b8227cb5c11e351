/*
 * Draws a single-line search box tied to a shared query state, with a search icon that starts a
 * catalog lookup. Typing only updates the query. Tapping the icon builds a CatalogSearchActions
 * from the same shared states and hands it the trimmed query and the keyboard controller. Results,
 * errors and the searching flags therefore change in states that the rest of the dialog reads.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to states owned by the caller, so every write made through them is seen
 * wherever else those states are read.
 */
internal class CatalogSearchField(
    private val query: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val appViewModel: AppViewModel,
    private val context: Context,
    private val isSearching: androidx.compose.runtime.MutableState<Boolean>,
    private val hasSearched: androidx.compose.runtime.MutableState<Boolean>,
    private val isShowingTemplates: androidx.compose.runtime.MutableState<Boolean>,
    private val catalogLookupFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val lastCatalogQuery: androidx.compose.runtime.MutableState<String>,
    private val lastCatalogBarcode: androidx.compose.runtime.MutableState<String>,
    private val results: androidx.compose.runtime.MutableState<List<BeanCatalogDto>>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        run {
            val modifier = Modifier.fillMaxWidth()
            val onValueChange: (String) -> Unit = { query.value = it }
            val label = ChangeBeanDialogSlots.searchFieldLabel
            val placeholder = ChangeBeanDialogSlots.searchFieldPlaceholder
            val trailingIcon: @Composable () -> Unit = {
                val keyboardController = LocalSoftwareKeyboardController.current
                IconButton(
                    onClick = {
                        val target = query.value.trim()
                        val capturedActions = CatalogSearchActions(
                            scope, appViewModel, context, query, isSearching, hasSearched,
                            isShowingTemplates, catalogLookupFailed, lastCatalogQuery,
                            lastCatalogBarcode, results, error,
                        )
                        capturedActions.invoke(target, keyboardController)
                    },
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = stringResource(id = com.lorvilia.R.string.action_search),
                    )
                }
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = onValueChange,
                label = label,
                placeholder = placeholder,
                singleLine = true,
                trailingIcon = trailingIcon,
                modifier = modifier,
            )
        }
    }
}
