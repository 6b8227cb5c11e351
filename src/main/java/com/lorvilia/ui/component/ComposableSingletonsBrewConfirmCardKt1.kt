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
internal object `ComposableSingletons$BrewConfirmCardKt1` {
    // Start Lambda: -2005735175 (ui/component/BrewConfirmCard.kt)
    internal val `lambda$-2005735175`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_cancel), style = MaterialTheme.typography.labelMedium)
    }
    // End Lambda: -2005735175
}
