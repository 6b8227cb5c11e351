/*
 * Unit tests for the top-level helpers of the brew flow. They cover how a command status merges
 * into BrewProgress, how the brew duration is chosen, how runtime state becomes an availability
 * state, how the availability monitor loops, how submission errors are classified, and the rules
 * for stop confirmation and taste feedback. A fixed three-step espresso progress is the starting
 * point, and status() builds CommandStatusDto values that set only a plan, a 1-based step number,
 * an action and an event id. Expectations compare against uiText resource references, not rendered
 * strings.
 */
package com.lorvilia.ui.screen.brew

import com.google.gson.JsonParser
import com.lorvilia.R
import com.lorvilia.localization.UiText
import com.lorvilia.localization.uiText
import com.lorvilia.model.BrewProgress
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.DrinkOrder
import com.lorvilia.model.DrinkType
import com.lorvilia.model.StepStatus
import com.lorvilia.model.TasteFeedback
import com.lorvilia.model.WorkingState
import com.lorvilia.network.ApiException
import com.lorvilia.network.BrewPlanDto
import com.lorvilia.network.BrewPlanStepDto
import com.lorvilia.network.BrewProgressDto
import com.lorvilia.network.CommandStatusDto
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of BrewViewModel's top-level helpers that the brew flow rests on. */
class BrewRulesTest {
    /**
     * Action keys in plan order; each becomes a step through toBrewStep.
     */
    private val espressoPlan = listOf("grind_beans", "brew_espresso", "eject_grounds")
    private val progress = BrewProgress(
        order = DrinkOrder(deviceId = "d1", drinkType = DrinkType.ESPRESSO, coffeeAmount = 40),
        steps = espressoPlan.map(String::toBrewStep),
        isEstimatedPlan = false,
    )

    /**
     * Plan steps are numbered from 1, like the reported step number. A plan or progress part is
     * null when its argument is absent, so a status can carry a plan alone, progress alone, or
     * both.
     */
    private fun status(plan: List<String>? = null, step: Int? = null, action: String? = null, eventId: String? = null) =
        CommandStatusDto(
            msgId = "m1", brewId = "b1", commandType = "brew", status = "running",
            plan = plan?.let { BrewPlanDto(it.mapIndexed { i, a -> BrewPlanStepDto(i + 1, a, null) }) },
            progress = step?.let { BrewProgressDto(it, action, "running", eventId, null, null) },
            errorCode = null, result = null, sentAt = null, ackedAt = null, waitedMs = null,
        )

    private fun BrewProgress.statuses() = steps.map { it.status }

    @Test
    fun reportedProgressMovesForwardOnlyOnMatchingSteps() {
        // Step 2 reported as brew_espresso maps to index 1: step 1 becomes DONE, step 2 ACTIVE,
        // step 3 stays PENDING, and the event id e2 is kept.
        val second = reconcileCommandProgress(progress, status(espressoPlan, 2, "brew_espresso", "e2"))
        assertEquals(1, second.currentStepIndex)
        assertEquals(listOf(StepStatus.DONE, StepStatus.ACTIVE, StepStatus.PENDING), second.statuses())
        assertTrue(second.hasReportedProgress)
        assertEquals("e2", second.progressEventId)
        // A step whose action is not the plan's, a step back and a step past the plan change nothing.
        assertEquals(second, reconcileCommandProgress(second, status(step = 3, action = "make_milk_foam")))
        assertEquals(second, reconcileCommandProgress(second, status(step = 1, action = "grind_beans")))
        // Step 9 lies beyond the three plan steps; its action matches the last step, yet nothing
        // changes.
        assertEquals(second, reconcileCommandProgress(second, status(step = 9, action = "eject_grounds")))
    }

    @Test
    fun newPlanReplacesStepsAndKeepsTheReportedStepWhereItStillFits() {
        val second = reconcileCommandProgress(progress, status(espressoPlan, 2, "brew_espresso", "e2"))
        val latte = listOf("grind_beans", "brew_espresso", "dispense_hot_milk")
        // A status with a plan and no progress swaps in the new steps and keeps index 1, because
        // both plans have brew_espresso there, so that step stays ACTIVE.
        val onLatte = reconcileCommandProgress(second, status(latte))
        assertEquals(latte, onLatte.steps.map { it.action })
        assertEquals(1, onLatte.currentStepIndex)
        assertEquals(StepStatus.ACTIVE, onLatte.steps[1].status)
        // Where the new plan has another action at the reported step, progress starts over.
        val other = reconcileCommandProgress(second, status(listOf("dispense_hot_water", "make_milk_foam")))
        // In this plan, index 1 holds make_milk_foam rather than brew_espresso, so the index
        // resets to 0 and hasReportedProgress clears.
        assertEquals(0, other.currentStepIndex)
        assertFalse(other.hasReportedProgress)
        assertEquals(listOf(StepStatus.PENDING, StepStatus.PENDING), other.statuses())
        // A plan with a gap in its numbering or a blank action is no plan.
        val gap = status().copy(plan = BrewPlanDto(listOf(BrewPlanStepDto(1, "grind_beans", null), BrewPlanStepDto(3, "brew_espresso", null))))
        // Steps numbered 1 and 3 are rejected, and the progress stays equal to second.
        assertEquals(second, reconcileCommandProgress(second, gap))
        // toBrewSteps returns null for a blank action; that null is how a plan gets refused.
        assertEquals(null, listOf(BrewPlanStepDto(1, " ", null)).toBrewSteps())
    }

    @Test
    fun brewDurationPrefersReportedTotalThenAcknowledgementThenElapsedTime() {
        val total = JsonParser.parseString("""{"total_seconds": 42.7}""")
        // 42.7 is truncated to 42, and the 99 s of elapsed time is not used.
        assertEquals(42, resolvedBrewDurationSeconds(total, null, null, startedAtMs = 0, nowMs = 99_000))
        val negative = JsonParser.parseString("""{"total_seconds": -1}""")
        // A negative total is skipped; the sent and acknowledged times are 2.5 s apart and give 2.
        assertEquals(2, resolvedBrewDurationSeconds(negative, "2026-01-01T10:00:00Z", "2026-01-01T10:00:02.500Z", 0, 99_000))
        // An acknowledgement before the send is ignored.
        assertEquals(60, resolvedBrewDurationSeconds(null, "2026-01-01T10:00:05Z", "2026-01-01T10:00:00Z", 1_000, 61_500))
        // A clock reading earlier than startedAtMs gives 0, not a negative duration.
        assertEquals(0, resolvedBrewDurationSeconds(null, null, null, startedAtMs = 5_000, nowMs = 1_000))
    }

    /**
     * Online, ready, fresh and idle: a baseline in which each case below changes one field.
     */
    private val idle = DeviceRuntimeState(deviceId = "d1", online = true, ready = true, stale = false, working = WorkingState.IDLE)

    @Test
    fun availabilityNamesWhatBlocksTheBrew() {
        assertEquals(uiText(R.string.brew_wait_online), idle.copy(online = false).toAvailabilityState().disabledActionLabel)
        assertEquals(uiText(R.string.brew_updating_title), idle.copy(stale = true).toAvailabilityState().title)
        // Cold brew is blocked terminally even on an idle machine; a terminal block also ends
        // monitoring, as a later test shows.
        val noColdBrew = idle.toAvailabilityState(DrinkType.COLD_BREW)
        assertEquals(uiText(R.string.brew_cold_brew_unsupported_title), noColdBrew.title)
        assertTrue(noColdBrew.isTerminal)
        // A single water reason gets its own action label and is not terminal, so monitoring would
        // keep polling.
        val water = idle.copy(blockingReasons = listOf(DeviceBlockingReason.WATER)).toAvailabilityState(DrinkType.ESPRESSO)
        assertEquals(uiText(R.string.brew_block_water_action), water.disabledActionLabel)
        assertFalse(water.isTerminal)
        val two = idle.copy(blockingReasons = listOf(DeviceBlockingReason.WATER, DeviceBlockingReason.BEANS))
        // Two reasons collapse into the combined title instead of naming either one.
        assertEquals(uiText(R.string.brew_block_multiple_title), two.toAvailabilityState(DrinkType.ESPRESSO).title)
        // Milk does not block an espresso, so the working state speaks instead.
        val brewing = idle.copy(
            working = WorkingState.BREWING,
            blockingReasons = listOf(DeviceBlockingReason.MILK),
            currentDrink = "Latte",
            remainingSeconds = 40,
        )
        // With remaining seconds the message includes the time; with 0 it names only the drink.
        assertEquals(uiText(R.string.brew_busy_with_drink_time, "Latte", 40), brewing.toAvailabilityState(DrinkType.ESPRESSO).message)
        assertEquals(uiText(R.string.brew_busy_with_drink, "Latte"), brewing.copy(remainingSeconds = 0).toAvailabilityState(DrinkType.ESPRESSO).message)
    }

    @Test
    fun monitoringCountsFailuresUntilReadyAndStopsOnATerminalBlock() = runTest {
        // Answers are consumed one per poll, in this order: failure, failure, heating, failure,
        // idle.
        val answers = ArrayDeque(
            listOf(
                Result.failure(IllegalStateException("offline")),
                Result.failure(IllegalStateException("offline")),
                Result.success(idle.copy(working = WorkingState.HEATING)),
                Result.failure(IllegalStateException("offline")),
                Result.success(idle),
            ),
        )
        val seen = mutableListOf<Any>()
        monitorDeviceAvailability(
            drinkType = DrinkType.ESPRESSO,
            intervalMs = 3_000,
            shouldContinue = { true },
            query = { answers.removeFirst() },
            onAvailability = { seen += if (it is BrewAvailabilityState.Blocked) it.title else it },
            onFailure = { seen += it },
        )
        // The failure callback gets a running count that resets after any success: 1, 2, then 1
        // again after heating. Blocked states are recorded by their title. The loop ends on Ready
        // although shouldContinue stays true, and runTest's virtual time skips the 3 s waits.
        assertEquals(listOf(1, 2, uiText(R.string.brew_heating_title), 1, BrewAvailabilityState.Ready), seen)

        var queries = 0
        monitorDeviceAvailability(
            drinkType = DrinkType.COLD_BREW,
            intervalMs = 3_000,
            shouldContinue = { queries < 3 },
            query = { queries += 1; Result.success(idle) },
            onAvailability = {},
            onFailure = {},
        )
        // The cold-brew answer is terminal, so only one query is made although shouldContinue
        // would allow three.
        assertEquals(1, queries)
    }

    @Test
    fun submissionErrorsMapToTheirKinds() {
        // Pairs the kind with the title, so one assertion checks both.
        fun kindAndTitle(error: Throwable) = error.toBrewSubmissionError().let { it.kind to it.title }
        val unavailable = BrewSubmissionErrorKind.DEVICE_UNAVAILABLE
        val general = BrewSubmissionErrorKind.GENERAL
        // The grounds rule comes before the busy list.
        assertEquals(
            unavailable to uiText(R.string.brew_error_grounds_title),
            kindAndTitle(ApiException(statusCode = 409, errorCode = "device_busy", message = "渣盒未放好")),
        )
        // device_not_idle gives the preparing title. The next case is a plain
        // IllegalStateException with no error code, so its message text alone decides the offline
        // title; both are DEVICE_UNAVAILABLE.
        assertEquals(unavailable to uiText(R.string.brew_error_preparing_title), kindAndTitle(ApiException(errorCode = "device_not_idle", message = "x")))
        assertEquals(unavailable to uiText(R.string.brew_error_offline_title), kindAndTitle(IllegalStateException("设备离线")))
        // Permission, delivery and rate-limit codes fall under GENERAL, each with its own title.
        assertEquals(general to uiText(R.string.brew_error_permission_title), kindAndTitle(ApiException(errorCode = "forbidden", message = "no")))
        assertEquals(general to uiText(R.string.brew_error_delivery_title), kindAndTitle(ApiException(errorCode = "mqtt_publish_failed", message = "x")))
        assertEquals(general to uiText(R.string.brew_error_rate_title), kindAndTitle(ApiException(errorCode = "rate_limited", message = "x")))
        // A readable server message is shown; a technical one gives way to the generic text.
        assertEquals(UiText.Dynamic("The hopper is jammed"), IllegalStateException("The hopper is jammed").toBrewSubmissionError().message)
        // A message quoting an HTTP status is treated as technical and replaced by the generic
        // start message.
        assertEquals(uiText(R.string.brew_error_start_message), IllegalStateException("Server returned HTTP 503").toBrewSubmissionError().message)
    }

    @Test
    fun stopConfirmationWaitsOutTheRestOfItsTimeoutAndAppliesOnlyWhilePending() {
        // 1,000 + 5,000 − 4,500 leaves 1,500 ms; once the deadline has passed the delay is 0,
        // never negative.
        assertEquals(1_500L, stopConfirmationDelayMs(requestedAtMs = 1_000, nowMs = 4_500, timeoutMs = 5_000))
        assertEquals(0L, stopConfirmationDelayMs(requestedAtMs = 1_000, nowMs = 9_000, timeoutMs = 5_000))
        // A stop result is applied only while the request is still Requesting and the brew is
        // still in progress.
        assertTrue(shouldApplyStopSubmissionResult(StopRequestState.Requesting, brewInProgress = true))
        assertFalse(shouldApplyStopSubmissionResult(StopRequestState.Requesting, brewInProgress = false))
        assertFalse(shouldApplyStopSubmissionResult(StopRequestState.Stopped, brewInProgress = true))
    }

    @Test
    fun feedbackMessageFollowsTheTuningStatusExceptForGood() {
        // GOOD gives the noted text even when the tuning was applied; the other tastes follow the
        // status, and a null status gives the full noted text.
        assertEquals(uiText(R.string.brew_feedback_noted), TasteFeedback.GOOD.toFeedbackMessage("applied"))
        assertEquals(uiText(R.string.brew_feedback_adjusted), TasteFeedback.SOUR.toFeedbackMessage("applied"))
        assertEquals(uiText(R.string.brew_feedback_limit), TasteFeedback.BITTER.toFeedbackMessage("recorded_at_adjustment_limit"))
        assertEquals(uiText(R.string.brew_feedback_no_adjustment), TasteFeedback.WEAK.toFeedbackMessage("recorded_stale_version"))
        assertEquals(uiText(R.string.brew_feedback_noted_full), TasteFeedback.STRONG.toFeedbackMessage(null))
    }
}
