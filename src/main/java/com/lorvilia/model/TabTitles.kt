/*
 * Holds the bottom tab titles as compile-time string constants, not as resources.
 */
package com.lorvilia.model

/**
 * 底部 Tab 标题。
 */
object TabTitles {
    const val HOME = "咖啡搭子"
    const val RECORDS = "咖啡记录"
    const val DEVICES = "咖啡机"
    const val CHAT = "对话"
    const val PROFILE = "我的"
}
