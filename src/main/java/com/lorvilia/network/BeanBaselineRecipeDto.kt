/*
 * Gson-mapped recipe entry; the drink_type key maps to drinkType, and three fields may be null.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class BeanBaselineRecipeDto(
    val id: String,
    val name: String,
    @SerializedName("drink_type")
    val drinkType: String?,
    val priority: Int?,
    val reason: String?
)
