package com.lorvilia.ui.screen.beans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class ApproximateRoastField(
    private val approximateRoastLevel: androidx.compose.runtime.MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 17) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        run {
            val text = approximateRoastLevel.value
            val roastLevel = text
            val onRoastLevelChange: (String) -> Unit = { approximateRoastLevel.value = it }
            // A null roast level is passed through unchanged; the picker's choice is written back
            // to the shared state.
            ApproximateRoastPicker(roastLevel, onRoastLevelChange, composer, 48)
        }
    }
}
