package com.lorvilia.localization

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Deferred text: a string resource with args, a literal, or joined parts.
 * Text is kept unresolved until a Context is available, so rendering picks up the current locale.
 */
sealed interface UiText {
    data class Resource(
        @param:StringRes val id: Int,
        val args: List<Any> = emptyList(),
    ) : UiText

    data class Join(
        val parts: List<UiText>,
        @param:StringRes val separatorId: Int,
    ) : UiText

    data class Dynamic(val value: String) : UiText
}

fun uiText(@StringRes id: Int, vararg args: Any): UiText =
    UiText.Resource(id = id, args = args.toList())

@Composable
fun UiText.asString(): String {
    val context = LocalContext.current
    return resolve(context)
}

/**
 * Join resolves every part recursively with one Context. An empty parts list gives an empty
 * string.
 */
fun UiText.resolve(context: Context): String =
    when (this) {
        is UiText.Resource -> context.getString(id, *args.toTypedArray())
        is UiText.Join -> parts.joinToString(separator = context.getString(separatorId)) { it.resolve(context) }
        is UiText.Dynamic -> value
    }
