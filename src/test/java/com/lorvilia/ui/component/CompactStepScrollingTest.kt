/*
 * Pins where the compact step rail starts to scroll: when a step's share of the width (width
 * divided by step count) falls below 72 dp. Node width is capped at 160 dp. For example, 360 dp
 * over 5 steps is exactly 72 and does not scroll, while 359 over 5 is 71.8 and does.
 */
package com.lorvilia.ui.component

import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompactStepScrollingTest {

    @Test
    fun scrollsOnlyWhenTheShareOfEachStepIsUnder72dp() {
        assertTrue(compactStepsNeedScrolling(360.dp, 10))
        assertTrue(compactStepsNeedScrolling(359.dp, 5))
        // Exactly 72 dp a step still fits.
        assertFalse(compactStepsNeedScrolling(360.dp, 5))
        assertFalse(compactStepsNeedScrolling(600.dp, 4))
        // Above the 160 dp cap the nodes are narrower than their share and never scroll.
        assertFalse(compactStepsNeedScrolling(1000.dp, 4))
        assertEquals(160.dp, compactStepNodeWidth(1000.dp, 4))
    }

    @Test
    fun widthsWhoseShareRoundsDoNotScroll() {
        // 1080 px at density 2.75 and widths like 505 dp over 7 steps: the share is above 72 dp,
        // but share × count comes out a hair wider than the width in float arithmetic.
        assertFalse(compactStepsNeedScrolling(392.72727.dp, 5))
        // 505 dp over 7 steps is about 72.14 dp, only just above 72.
        assertFalse(compactStepsNeedScrolling(505.dp, 7))
    }
}
