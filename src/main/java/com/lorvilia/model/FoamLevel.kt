/*
 * Three milk foam strengths, each with a label string resource.
 */
package com.lorvilia.model

import com.lorvilia.R

enum class FoamLevel(val labelRes: Int) {
    LIGHT(R.string.foam_light),
    MEDIUM(R.string.foam_medium),
    HEAVY(R.string.foam_heavy)
}
