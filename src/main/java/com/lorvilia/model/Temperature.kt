/*
 * Four temperature preferences with resource labels, plus a subset that users can select.
 */
package com.lorvilia.model

import androidx.annotation.StringRes
import com.lorvilia.R

/** 冷热偏好:偏冷 / 常温 / 热饮(默认) / 较热 */
enum class Temperature(@StringRes val labelRes: Int) {
    COLD(R.string.temperature_cold),
    WARM(R.string.temperature_warm),
    HOT(R.string.temperature_hot),
    VERY_HOT(R.string.temperature_very_hot);

    companion object {
        /**
         * Filters out COLD, leaving WARM, HOT and VERY_HOT in declaration order, and builds the
         * list once when the companion initializes.
         */
        val userAdjustableEntries: List<Temperature> = entries.filterNot { it == COLD }
    }
}
