/*
 * Body for feedback on a brew: an optional rating, yes/no taste flags and a list of wanted
 * strings.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a caller sets only what applies, and annotated flags map to
 * snake_case JSON keys.
 */
data class BrewFeedbackPayload(
    val rating: Int? = null,
    @SerializedName("too_sour") val tooSour: Boolean? = null,
    @SerializedName("too_bitter") val tooBitter: Boolean? = null,
    @SerializedName("too_weak") val tooWeak: Boolean? = null,
    @SerializedName("too_strong") val tooStrong: Boolean? = null,
    @SerializedName("too_milky") val tooMilky: Boolean? = null,
    @SerializedName("too_little_milk") val tooLittleMilk: Boolean? = null,
    val wanted: List<String>? = null
)
