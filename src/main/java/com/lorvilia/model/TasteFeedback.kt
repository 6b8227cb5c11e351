/*
 * Seven taste feedback options, each storing a string resource id, so on-screen text comes from
 * localized resources rather than the enum name.
 */
package com.lorvilia.model

import androidx.annotation.StringRes
import com.lorvilia.R

/** 口感反馈：好喝/偏酸/偏苦/偏淡/偏浓/牛奶少/牛奶多 */
enum class TasteFeedback(@StringRes val labelRes: Int) {
    GOOD(R.string.taste_good),
    SOUR(R.string.taste_sour),
    BITTER(R.string.taste_bitter),
    WEAK(R.string.taste_weak),
    STRONG(R.string.taste_strong),
    MILK_TOO_LITTLE(R.string.taste_milk_too_little),
    MILK_TOO_MUCH(R.string.taste_milk_too_much)
}
