/*
 * Keeps these slot lambdas in one object, so each is created once and the same instance is passed
 * on every recomposition.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvilia.R

/**
 * Three of these lambdas are empty and draw nothing. Only the RowScope one shows content: the
 * "coming soon" label, kept to one line so it cannot wrap inside its row.
 */
internal object BeanRecommendationSheetSlots {
    internal val emptyRowContent: @Composable RowScope.() -> Unit = { }

    internal val emptyContent: @Composable () -> Unit = { }

    /**
     * Same type and empty body as emptyContent, but a separate instance.
     */
    internal val secondEmptyContent: @Composable () -> Unit = { }

    internal val saveComingSoonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.beans_save_coming_soon), maxLines = 1)
    }
}
