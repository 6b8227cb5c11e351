package com.lorvilia.model

import com.lorvilia.localization.UiText

/**
 * Steps built from plain strings always have a null action; only the primary and numbered
 * constructors set one.
 */
data class BrewStep(
    val label: UiText,          // 简短名称
    val description: UiText? = null, // 详细描述
    val action: String? = null,       // 动作标识
    val status: StepStatus = StepStatus.PENDING,
    /** When this step should end, in epoch milliseconds (the clock of BrewProgress.startTime); null when unknown. */
    val estimatedCompleteAt: Long? = null,
    /** The plan's 1-based step number (BrewPlanStepDto.step); null for steps not built from a numbered plan. */
    val number: Int? = null,
) {
    /** 便于调用方直接传入字符串；空描述视为无描述 */
    constructor(
        label: String,
        description: String = "",
        status: StepStatus = StepStatus.PENDING,
    ) : this(
        label = UiText.Dynamic(label),
        description = if (description.isNotEmpty()) UiText.Dynamic(description) else null,
        status = status,
    )

    /** The numbered form of a plan step: its 1-based number first, as the plan carries it. */
    constructor(
        number: Int,
        label: UiText,
        description: UiText? = null,
        action: String? = null,
        status: StepStatus = StepStatus.PENDING,
    ) : this(
        label = label,
        description = description,
        action = action,
        status = status,
        // Naming estimatedCompleteAt picks the primary constructor, not this one.
        estimatedCompleteAt = null,
        number = number,
    )
}
