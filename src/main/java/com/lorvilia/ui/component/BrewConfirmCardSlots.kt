/*
 * Keeps the cancel button's content in one shared object, so BrewConfirmCard passes the same
 * lambda to its OutlinedButton on every recomposition. Its text style matches the confirm button's
 * label.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

/**
 * Holds a single shared, state-free row content that shows the cancel label in labelMedium style.
 */
internal object BrewConfirmCardSlots {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_cancel), style = MaterialTheme.typography.labelMedium)
    }
}
