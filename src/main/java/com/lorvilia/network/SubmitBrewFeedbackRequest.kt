/*
 * Request body carrying structured brew feedback, a free-text comment, or both; each defaults to
 * null.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class SubmitBrewFeedbackRequest(
    val feedback: BrewFeedbackPayload? = null,
    @SerializedName("feedback_comment") val feedbackComment: String? = null,
)
