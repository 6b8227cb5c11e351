package com.lorvilia.model

import com.lorvilia.localization.UiText

/**
 * Steps built from plain strings always have a null action; only the primary constructor sets one.
 */
data class BrewStep(
    val label: UiText,          // 简短名称
    val description: UiText? = null, // 详细描述
    val action: String? = null,       // 动作标识
    val status: StepStatus = StepStatus.PENDING,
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
}
