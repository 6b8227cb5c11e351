package com.lorvilia.model

import java.text.NumberFormat
import java.util.Locale

/**
 * Formats a number for display without grouping separators and with at most two fraction digits.
 */
fun Number.toDisplayNumber(locale: Locale): String {
    // Grouping is off and rounding is half-even: 1234.567 becomes "1234.57" in English, "1234,57"
    // in German.
    val format = NumberFormat.getNumberInstance(locale).apply {
        isGroupingUsed = false
        maximumFractionDigits = 2
    }
    return format.format(this)
}
