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
internal object `ComposableSingletons$BeanRecommendationSheetKt` {
    // Start Lambda: -709642526 (ui/component/BeanRecommendationSheet.kt)
    internal val `lambda$-709642526`: @Composable RowScope.() -> Unit = { }
    // End Lambda: -709642526

    // Start Lambda: -1889731030 (ui/component/BeanRecommendationSheet.kt)
    internal val `lambda$-1889731030`: @Composable () -> Unit = { }
    // End Lambda: -1889731030

    // Start Lambda: -685246763 (ui/component/BeanRecommendationSheet.kt)
    internal val `lambda$-685246763`: @Composable () -> Unit = { }
    // End Lambda: -685246763

    // Start Lambda: -915115488 (ui/component/BeanRecommendationSheet.kt)
    internal val `lambda$-915115488`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.beans_save_coming_soon), maxLines = 1)
    }
    // End Lambda: -915115488
}
