/*
 * Three milk preference levels, each holding the string resource id for its display label.
 */
package com.lorvilia.model

import androidx.annotation.StringRes
import com.lorvilia.R

/**
 * 牛奶偏好。
 */
enum class MilkPreference(@StringRes val labelRes: Int) {
    LESS(R.string.milk_preference_less),
    NORMAL(R.string.milk_preference_normal),
    MORE(R.string.milk_preference_more)
}
