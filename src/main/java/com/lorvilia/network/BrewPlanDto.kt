/*
 * Brew plan parsed from JSON as a list of steps, which may be absent.
 */
package com.lorvilia.network

data class BrewPlanDto(
    val steps: List<BrewPlanStepDto>?
)
