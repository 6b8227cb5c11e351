/*
 * Holds two composable lambdas that each draw one localized text label, for use as button content.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

/**
 * The RowScope receiver matches row-scoped content slots.
 */
internal val voiceTryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.voice_try_again))
}

internal val voiceTypeInputLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.voice_type_input))
}
