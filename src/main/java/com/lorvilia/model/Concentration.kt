package com.lorvilia.model

import com.lorvilia.R

/** Drink concentration level with its display label. */
enum class Concentration(val labelRes: Int) {
    /**
     * Each level stores a string resource id, not label text.
     */
    LOW(R.string.concentration_low),
    MEDIUM(R.string.concentration_medium),
    HIGH(R.string.concentration_high);
}
