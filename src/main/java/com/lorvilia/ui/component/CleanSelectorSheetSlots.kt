/*
 * Keeps the select label in one shared object, so a sheet passes the same RowScope lambda to its
 * button on every recomposition.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.ui.theme.Primary as primary

object CleanSelectorSheetSlots {
    /**
     * Row content for a select action: one line of text in the primary colour, with no icon.
     */
    internal val selectLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_select), color = primary, maxLines = 1)
    }
}
