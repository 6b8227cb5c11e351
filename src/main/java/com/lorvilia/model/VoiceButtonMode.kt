/*
 * Voice button mode enum with a single entry, so its ordinal is always zero.
 */
package com.lorvilia.model

/** 语音交互按钮模式（当前仅按住说话） */
enum class VoiceButtonMode {
    HOLD_TO_TALK
}
