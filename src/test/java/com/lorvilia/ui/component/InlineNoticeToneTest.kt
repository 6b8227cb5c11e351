/*
 * Checks the container colour, icon tint, icon and, for WARM, icon container that colors() returns
 * for each InlineNoticeTone. The theme colours are imported under lowercase aliases so the
 * assertions read like the fields of the returned object. INFO and WARM share the primary icon
 * tint and differ in background and icon. The final count is fixed at three, so adding a tone
 * means updating that number as well.
 */
package com.lorvilia.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import com.lorvilia.ui.theme.ErrorContainer as errorContainer
import com.lorvilia.ui.theme.OnErrorContainer as onErrorContainer
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.TertiaryFixed as tertiaryFixed
import com.lorvilia.ui.theme.TertiaryFixedDim as tertiaryFixedDim
import org.junit.Assert.assertEquals
import org.junit.Test

class InlineNoticeToneTest {

    @Test
    fun eachToneHasItsOwnColoursAndIcon() {
        val info = colors(InlineNoticeTone.INFO)
        assertEquals(secondaryContainer, info.container)
        assertEquals(primary, info.iconTint)
        assertEquals(Icons.Default.Info, info.icon)

        val warm = colors(InlineNoticeTone.WARM)
        assertEquals(tertiaryFixed, warm.container)
        assertEquals(tertiaryFixedDim, warm.iconContainer)
        assertEquals(primary, warm.iconTint)
        assertEquals(Icons.Default.Schedule, warm.icon)

        val error = colors(InlineNoticeTone.ERROR)
        assertEquals(errorContainer, error.container)
        assertEquals(onErrorContainer, error.iconTint)
        assertEquals(Icons.Default.ErrorOutline, error.icon)

        // No two tones share a background, so a notice's tone can be told apart at a glance.
        assertEquals(3, InlineNoticeTone.entries.map { colors(it).container }.toSet().size)
    }
}
