package com.lorvilia.model

/** 语音输出风格（默认 SHORT） */
enum class VoiceOutputStyle {
    /**
     * SHORT has ordinal zero and is the UserPreferences default.
     */
    SHORT,
    DETAILED
}
