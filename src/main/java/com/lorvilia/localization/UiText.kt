package com.lorvilia.localization

/**
 * Deferred text: a string resource with args, a literal, or joined parts.
 */
sealed interface UiText {
    data class Resource(
        val id: Int,
        val args: List<Any> = emptyList()
    ) : UiText

    data class Dynamic(val value: String) : UiText

    data class Join(
        val parts: List<UiText>,
        val separatorId: Int
    ) : UiText
}
