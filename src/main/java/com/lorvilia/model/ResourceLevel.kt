package com.lorvilia.model

/** 设备资源等级:NORMAL 充足 / LOW 偏低 / EMPTY 耗尽 */
enum class ResourceLevel {
    /**
     * Ordinals rise from full to exhausted, so reordering changes comparisons.
     */
    NORMAL,
    LOW,
    EMPTY
}
