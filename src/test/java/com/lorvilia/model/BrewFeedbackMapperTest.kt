/*
 * Checks the two-way mapping between TasteFeedback and BrewFeedbackPayload, and the JSON that Gson
 * makes of each payload.
 */
package com.lorvilia.model

import com.google.gson.Gson
import com.lorvilia.network.BrewFeedbackPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BrewFeedbackMapperTest {
    @Test
    fun feedbackBecomesTheJsonPayload() {
        val gson = Gson()
        // Unset flags and lists are missing from the JSON, as Gson leaves out null fields by
        // default, so they are null rather than false or empty.
        assertEquals("""{"rating":5}""", gson.toJson(TasteFeedback.GOOD.toBrewFeedbackPayload()))
        assertEquals("""{"rating":3,"too_sour":true}""", gson.toJson(TasteFeedback.SOUR.toBrewFeedbackPayload()))
        assertEquals(
            """{"rating":3,"too_weak":true,"wanted":["more_body"]}""",
            gson.toJson(TasteFeedback.WEAK.toBrewFeedbackPayload()),
        )
        assertEquals(
            """{"rating":3,"too_strong":true,"wanted":["less_strength"]}""",
            gson.toJson(TasteFeedback.STRONG.toBrewFeedbackPayload()),
        )
        assertEquals("""{"rating":3,"too_milky":true}""", gson.toJson(TasteFeedback.MILK_TOO_MUCH.toBrewFeedbackPayload()))
    }

    @Test
    fun payloadMapsBackToFeedback() {
        // Every feedback value survives the round trip, so no two values map to the same payload.
        TasteFeedback.entries.forEach { assertEquals(it, it.toBrewFeedbackPayload().toTasteFeedback()) }
        // With several flags set, sour wins over milky, and any flag outranks a rating of 5.
        assertEquals(TasteFeedback.SOUR, BrewFeedbackPayload(rating = 5, tooSour = true, tooMilky = true).toTasteFeedback())
        // A rating of 4 with no flags still reads as good. A rating of 3 alone, or no rating at
        // all, maps to no feedback.
        assertEquals(TasteFeedback.GOOD, BrewFeedbackPayload(rating = 4).toTasteFeedback())
        assertNull(BrewFeedbackPayload(rating = 3).toTasteFeedback())
        assertNull(BrewFeedbackPayload().toTasteFeedback())
    }
}
