/*
 * Lets login code turn throwables into screen error text, with a fallback.
 */
package com.lorvilia.ui.screen.login

import com.lorvilia.network.userMessageOr

internal fun Throwable.userMessage(defaultMessage: String): String = userMessageOr(defaultMessage)
