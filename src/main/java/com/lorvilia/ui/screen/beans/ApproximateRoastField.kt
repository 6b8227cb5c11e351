/*
 * Renders ApproximateRoastPicker bound to a shared nullable roast-level state: the picker shows
 * the current value, and each change writes straight back into that same MutableState.
 */
package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ApproximateRoastField(
    private val approximateRoastLevel: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        run {
            val roastLevel = approximateRoastLevel.value
            val onRoastLevelChange: (String) -> Unit = { approximateRoastLevel.value = it }
            ApproximateRoastPicker(roastLevel, onRoastLevelChange)
        }
    }
}
