/*
 * One plan step holding its number, action name and free-form JSON parameters, each of them
 * nullable.
 */
package com.lorvilia.network

import com.google.gson.JsonObject

data class BrewPlanStepDto(
    val step: Int?,
    val action: String?,
    val params: JsonObject?
)
