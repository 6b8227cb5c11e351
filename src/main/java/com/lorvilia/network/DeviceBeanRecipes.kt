/*
 * Reads the ordered baseline brew recipes from a device's bean snapshot. It takes the
 * recommended_params object, maps it with Gson, keeps only recipes that have both an id and a
 * name, and sorts them by priority.
 */
package com.lorvilia.network

import com.google.gson.Gson

/**
 * Extension function to parse baseline recipes from bean_snapshot JSON.
 * 从设备接口返回的任意 JSON 中提取 ordered baseline recipes。
 */
fun DeviceBeanDto.baselineRecipes(): List<BeanBaselineRecipeDto> {
    // A missing snapshot, or a snapshot without recommended_params, gives an empty list. sortedBy
    // is stable, so recipes with equal priority keep the server's order.
    val snapshotJson = beanSnapshot ?: return emptyList()
    val recommendedParams = snapshotJson
        .getAsJsonObject("recommended_params") ?: return emptyList()

    // A shape Gson cannot map yields an empty list instead of an exception; recipes with a missing or
    // blank id or name are dropped.
    return runCatching {
        Gson().fromJson(recommendedParams, BeanRecommendedParamsDto::class.java)
    }.getOrNull()
        ?.recipes
        .orEmpty()
        .filter { it.id?.isNotBlank() == true && it.name?.isNotBlank() == true }
        // Recipes without a priority go last
        .sortedBy { it.priority ?: Int.MAX_VALUE }
}
