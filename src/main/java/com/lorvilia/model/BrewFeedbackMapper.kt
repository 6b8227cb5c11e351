/*
 * Converts between the app's taste feedback enum and the network feedback payload. Going out, GOOD
 * becomes rating 5 and every complaint becomes rating 3 with one matching flag; coming back, the
 * flags are checked in a fixed order before the rating.
 */
package com.lorvilia.model

import com.lorvilia.network.BrewFeedbackPayload

fun TasteFeedback.toBrewFeedbackPayload(): BrewFeedbackPayload =
    when (this) {
        TasteFeedback.GOOD -> BrewFeedbackPayload(rating = 5)
        TasteFeedback.SOUR -> BrewFeedbackPayload(rating = 3, tooSour = true)
        TasteFeedback.BITTER -> BrewFeedbackPayload(rating = 3, tooBitter = true)
        TasteFeedback.WEAK -> BrewFeedbackPayload(rating = 3, tooWeak = true, wanted = listOf("more_body"))
        TasteFeedback.STRONG -> BrewFeedbackPayload(rating = 3, tooStrong = true, wanted = listOf("less_strength"))
        TasteFeedback.MILK_TOO_LITTLE -> BrewFeedbackPayload(rating = 3, tooLittleMilk = true)
        TasteFeedback.MILK_TOO_MUCH -> BrewFeedbackPayload(rating = 3, tooMilky = true)
    }

fun BrewFeedbackPayload.toTasteFeedback(): TasteFeedback? =
    when {
        tooSour == true -> TasteFeedback.SOUR
        tooBitter == true -> TasteFeedback.BITTER
        tooWeak == true -> TasteFeedback.WEAK
        tooStrong == true -> TasteFeedback.STRONG
        tooLittleMilk == true -> TasteFeedback.MILK_TOO_LITTLE
        tooMilky == true -> TasteFeedback.MILK_TOO_MUCH
        // This is reached only when no flag is true, so a payload rated 4 or 5 maps to GOOD, while
        // a rating of 3 or a null rating maps to null.
        rating != null && rating >= 4 -> TasteFeedback.GOOD
        else -> null
    }
