/*
 * Gives recommended parameters a typed shape as a nullable list of baseline recipe entries.
 */
package com.lorvilia.network

data class BeanRecommendedParamsDto(
    val recipes: List<BeanBaselineRecipeDto>?,
)
