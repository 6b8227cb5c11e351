/*
 * Checks toDisplayNumber: it uses the locale's decimal separator, never groups digits, drops
 * trailing zeros ("12000"), and rounds to two fraction digits half to even. 0.125 is exact in
 * binary, yet it gives 0.12.
 */
package com.lorvilia.model

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class NumberFormattingTest {
    @Test
    fun displayNumberHasNoGroupingAndTwoFractionDigits() {
        assertEquals("1234.57", 1234.567.toDisplayNumber(Locale.US))
        assertEquals("1234,57", 1234.567.toDisplayNumber(Locale.GERMANY))
        assertEquals("12000", 12000.toDisplayNumber(Locale.US))
        assertEquals("0.12", 0.125.toDisplayNumber(Locale.US))
    }
}
