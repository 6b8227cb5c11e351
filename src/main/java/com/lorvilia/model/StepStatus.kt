/*
 * Three step states whose ordinals follow the order PENDING, ACTIVE, DONE.
 */
package com.lorvilia.model

enum class StepStatus {
    PENDING,
    ACTIVE,
    DONE
}
