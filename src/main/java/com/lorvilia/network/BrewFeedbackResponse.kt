/*
 * Reply to a feedback call: an ok flag, a nullable brew record and nullable error and message
 * text.
 */
package com.lorvilia.network

data class BrewFeedbackResponse(
    val ok: Boolean,
    val brew: RecentBrewDto?,
    val error: String?,
    val message: String?
)
