package com.lorvilia.ui.screen.brew

import com.lorvilia.R
import com.lorvilia.localization.UiText
import com.lorvilia.localization.uiText
import com.lorvilia.model.BrewFlavorProfile
import com.lorvilia.model.BrewProgress
import com.lorvilia.model.BrewStep
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.DeviceCapabilities
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.DrinkType
import com.lorvilia.model.StepStatus
import com.lorvilia.model.TasteFeedback
import com.lorvilia.model.WorkingState
import com.lorvilia.model.relevantTo
import com.lorvilia.network.ApiException
import com.lorvilia.network.BrewPlanStepDto
import com.lorvilia.network.CommandStatusDto
import com.lorvilia.network.DeviceBeanDto
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.time.Duration
import java.time.Instant

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Remaining wait until the timeout, never negative. For example, requested at 1000, timeout 5000,
 * now 4500 gives 1500. Once the deadline has passed it gives 0.
 */
fun stopConfirmationDelayMs(requestedAtMs: Long, nowMs: Long, timeoutMs: Long): Long =
    (requestedAtMs + timeoutMs - nowMs).coerceAtLeast(0L)

/**
 * A stop response is applied only while the request is still pending and the brew is running. A
 * response that arrives after either has changed is ignored.
 */
fun shouldApplyStopSubmissionResult(stopState: StopRequestState, brewInProgress: Boolean): Boolean =
    stopState is StopRequestState.Requesting && brewInProgress

fun StopRequestState.canReturnHomeAfterStop(): Boolean =
    this is StopRequestState.Accepted || this is StopRequestState.Stopped

/**
 * Prefers the reported total, then the time between send and acknowledgement,
 * and finally the elapsed time since the brew started.
 */
fun resolvedBrewDurationSeconds(
    result: JsonElement?,
    sentAt: String?,
    ackedAt: String?,
    startedAtMs: Long,
    nowMs: Long = System.currentTimeMillis(),
): Int {
    // runCatching guards the Gson accessors. NaN, infinite and negative totals fall through to the
    // next source. toInt truncates, so 42.7 becomes 42.
    val totalSeconds = runCatching {
        result?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("total_seconds")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asDouble
    }.getOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
    if (totalSeconds != null) {
        return totalSeconds.coerceAtMost(Int.MAX_VALUE.toDouble()).toInt()
    }
    // Instant.parse throws on null or non-ISO-8601 input and is caught here. An acknowledgement
    // earlier than the send time is ignored. For example, 2500 ms becomes 2 seconds.
    val ackMillis = runCatching {
        Duration.between(Instant.parse(sentAt), Instant.parse(ackedAt)).toMillis()
    }.getOrNull()?.takeIf { it >= 0L }
    if (ackMillis != null) {
        return (ackMillis / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
    // Clamped at zero so a start time later than nowMs yields 0 instead of a negative duration.
    return ((nowMs - startedAtMs).coerceAtLeast(0L) / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

fun DeviceBeanDto.toBrewFlavorProfile(): BrewFlavorProfile =
    BrewFlavorProfile(
        displayName,
        beanSnapshot.stringArray("flavor_notes").normalizedKeys(5),
        beanSnapshot.stringArray("origins").normalizedKeys(2),
        beanSnapshot.stringArray("processes").normalizedKeys(2),
        beanSnapshot.stringValue("roast_level"),
    )

/**
 * Duplicates are compared case-insensitively and the first spelling is kept. The limit applies
 * after dedupe, so [" Cocoa", "cocoa", "Citrus"] with limit 2 gives ["Cocoa", "Citrus"].
 */
private fun List<String>.normalizedKeys(limit: Int): List<String> =
    asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase() }
        .take(limit)
        .toList()

/**
 * A value that trims to empty is treated as absent.
 */
private fun JsonObject?.stringValue(key: String): String? =
    this?.get(key)
        ?.takeIf { it.isJsonPrimitive }
        ?.let { element -> runCatching { element.asString.trim() }.getOrNull() }
        ?.takeIf { it.isNotEmpty() }

private fun JsonObject?.stringArray(key: String): List<String> {
    val element = this?.get(key) ?: return emptyList()
    if (!element.isJsonArray) return emptyList()
    // Non-primitive items such as objects, arrays and JSON null are dropped. Numeric primitives
    // are kept as their string form.
    return element.asJsonArray.mapNotNull { item ->
        if (item.isJsonPrimitive) runCatching { item.asString }.getOrNull() else null
    }
}

/**
 * When the plan's action list equals the current one, progress is kept. A different list replaces
 * the steps and resets progress to the first step. An invalid or missing plan leaves the current
 * steps untouched.
 */
fun reconcileCommandProgress(current: BrewProgress, status: CommandStatusDto): BrewProgress {
    val planSteps = status.plan?.steps.orEmpty().toBrewSteps()
    val reconciled = if (planSteps != null) {
        if (current.steps.map { it.action } == planSteps.map { it.action }) {
            current.copy(isCompleted = false)
        } else {
            current.copy(
                steps = planSteps,
                currentStepIndex = 0,
                hasReportedProgress = false,
                isCompleted = false,
            )
        }
    } else {
        current
    }
    val progress = status.progress
    // Without a new progress event, the last reported step is re-applied by its 1-based number and
    // action. If the new plan has a different action there, the reset state from the plan
    // replacement stands.
    if (progress == null) {
        // Re-apply the last reported step to a plan that was just replaced.
        if (current.hasReportedProgress && planSteps != null) {
            return applyReportedProgress(
                reconciled,
                current.currentStepIndex + 1,
                current.steps.getOrNull(current.currentStepIndex)?.action,
                current.progressEventId,
            )
        }
    } else {
        val step = progress.step
        if (step != null) {
            return applyReportedProgress(reconciled, step, progress.action, progress.eventId)
        }
    }
    return reconciled
}

private fun applyReportedProgress(
    current: BrewProgress,
    stepNumber: Int,
    action: String?,
    progressEventId: String?,
): BrewProgress {
    // Step numbers are 1-based. Zero, negative or out-of-range numbers leave the progress
    // unchanged.
    val index = stepNumber - 1
    val step = current.steps.getOrNull(index) ?: return current
    if (action.isNullOrBlank()) return current
    // Ignore mismatched actions and progress that moves backwards.
    if (step.action != action || (current.hasReportedProgress && index < current.currentStepIndex)) {
        return current
    }
    val steps = current.steps.mapIndexed { i, brewStep ->
        when {
            i < index -> brewStep.copy(status = StepStatus.DONE)
            i == index -> brewStep.copy(status = StepStatus.ACTIVE)
            else -> brewStep.copy(status = StepStatus.PENDING)
        }
    }
    return current.copy(
        steps = steps,
        currentStepIndex = index,
        hasReportedProgress = true,
        progressEventId = progressEventId ?: current.progressEventId,
        isCompleted = false,
    )
}

/** Returns null unless steps are numbered consecutively from 1 and all have an action. */
fun List<BrewPlanStepDto>.toBrewSteps(): List<BrewStep>? {
    // An empty plan counts as no plan, so reconcileCommandProgress keeps the steps it already has.
    if (isEmpty()) return null
    val actions = mapIndexed { index, dto ->
        val action = dto.action?.trim().orEmpty()
        // mapIndexed is inline, so this return exits toBrewSteps with null. A plan numbered 1, 3
        // or with a blank action is rejected as a whole.
        if (dto.step != index + 1 || action.isEmpty()) return null
        action
    }
    return actions.map { it.toBrewStep() }
}

/**
 * Unknown actions get a generic title. The raw action string is kept in the step so plan
 * comparisons still work.
 */
fun String.toBrewStep(): BrewStep {
    val title = when (this) {
        "brew_espresso" -> R.string.brew_step_brew_espresso
        "brew_drip_coffee" -> R.string.brew_step_drip_coffee
        "dispense_hot_milk" -> R.string.brew_step_dispense_hot_milk
        "dispense_hot_water" -> R.string.brew_step_dispense_hot_water
        "make_milk_foam" -> R.string.brew_step_make_milk_foam
        "brew_cold_brew" -> R.string.brew_step_cold_brew
        "eject_grounds" -> R.string.brew_step_eject_grounds
        "grind_beans" -> R.string.brew_step_grind_beans
        else -> R.string.brew_step_unknown
    }
    return BrewStep(
        uiText(title),
        uiText(R.string.brew_step_active_description),
        this,
        StepStatus.PENDING,
    )
}

/**
 * Matching runs on the lowercased error code and message together, and the first rule that matches
 * wins. Grounds-bin errors are checked before the busy list, so a message matching both gets the
 * grounds text.
 */
fun Throwable.toBrewSubmissionError(): BrewSubmissionError {
    val code = (this as? ApiException)?.errorCode.orEmpty()
    val rawText = "$code ${message.orEmpty()}".lowercase()
    if ("grounds_bin_not_present" in rawText || "渣盒未放好" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.DEVICE_UNAVAILABLE,
            uiText(R.string.brew_error_grounds_title),
            uiText(R.string.brew_error_grounds_message),
        )
    }
    if (listOf(
            "device_busy",
            "machine_busy",
            "device_not_idle",
            "device_not_ready",
            "conflict_in_progress",
            "busy",
            "初始化",
            "菜单设置",
        ).any { it in rawText }
    ) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.DEVICE_UNAVAILABLE,
            uiText(R.string.brew_error_preparing_title),
            uiText(R.string.brew_error_preparing_message),
        )
    }
    if ("device_offline" in rawText || "离线" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.DEVICE_UNAVAILABLE,
            uiText(R.string.brew_error_offline_title),
            uiText(R.string.brew_error_offline_message),
        )
    }
    if ("device_not_bound" in rawText || "forbidden" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.GENERAL,
            uiText(R.string.brew_error_permission_title),
            uiText(R.string.brew_error_permission_message),
        )
    }
    if ("mqtt_publish_failed" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.GENERAL,
            uiText(R.string.brew_error_delivery_title),
            uiText(R.string.brew_error_delivery_message),
        )
    }
    if ("rate_limited" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.GENERAL,
            uiText(R.string.brew_error_rate_title),
            uiText(R.string.brew_error_rate_message),
        )
    }
    // The server message is shown only when it does not look technical. Otherwise the generic
    // start-failure text is used.
    return BrewSubmissionError(
        BrewSubmissionErrorKind.GENERAL,
        uiText(R.string.brew_error_start_title),
        message.orEmpty()
            .takeUnless(String::isTechnicalDeviceMessage)
            ?.let(UiText::Dynamic)
            ?: uiText(R.string.brew_error_start_message),
    )
}

/**
 * Checks run in this order: offline, stale state, unsupported brew method, blocking reasons, then
 * working state. The result is always Blocked, so callers use this only when canBrew is false.
 */
fun DeviceRuntimeState.toAvailabilityState(drinkType: DrinkType? = null): BrewAvailabilityState.Blocked {
    if (!online) {
        return BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_error_offline_title),
            message = uiText(R.string.brew_error_offline_message),
            nextAction = uiText(R.string.brew_wait_online),
        )
    }
    if (stale) {
        return BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_updating_title),
            message = uiText(R.string.brew_updating_message),
            nextAction = uiText(R.string.brew_updating_action),
        )
    }
    unsupportedMethodAvailability(drinkType, capabilities)?.let { return it }
    relevantTo(blockingReasons, drinkType).toAvailabilityState()?.let { return it }
    return when (working) {
        WorkingState.BREWING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_busy_title),
            message = brewingAvailabilityMessage(currentDrink, remainingSeconds),
            nextAction = uiText(R.string.brew_wait_current),
        )
        WorkingState.HEATING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_heating_title),
            message = uiText(R.string.brew_heating_message),
            nextAction = uiText(R.string.brew_wait_ready),
        )
        WorkingState.CLEANING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_cleaning_title),
            message = uiText(R.string.brew_cleaning_message),
            nextAction = uiText(R.string.brew_wait_cleaning),
        )
        WorkingState.IDLE, WorkingState.PREPARING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_error_preparing_title),
            message = uiText(R.string.brew_preparing_message),
            nextAction = uiText(R.string.brew_wait_ready),
        )
    }
}

/**
 * Polls until the device can brew or a terminal block is reported, then returns. Query failures
 * never end the loop. They only raise the count passed to onFailure, which resets after the next
 * successful query.
 */
suspend fun monitorDeviceAvailability(
    drinkType: DrinkType? = null,
    intervalMs: Long,
    shouldContinue: () -> Boolean,
    query: suspend () -> Result<DeviceRuntimeState>,
    onAvailability: (BrewAvailabilityState) -> Unit,
    onFailure: (failureCount: Int) -> Unit,
) {
    var failureCount = 0
    while (coroutineContext.isActive && shouldContinue()) {
        val state = query().getOrNull()
        if (state != null) {
            if (state.canBrew(drinkType)) {
                onAvailability(BrewAvailabilityState.Ready)
                return
            } else {
                val availability = state.toAvailabilityState(drinkType)
                onAvailability(availability)
                if (availability.isTerminal) return
                failureCount = 0
            }
        } else {
            failureCount += 1
            onFailure(failureCount)
        }
        // Checked again before sleeping so a stop request does not wait a full interval.
        // Cancellation during delay ends the loop with CancellationException.
        if (coroutineContext.isActive && shouldContinue()) delay(intervalMs)
    }
}

private fun unsupportedMethodAvailability(
    drinkType: DrinkType?,
    capabilities: DeviceCapabilities?,
): BrewAvailabilityState.Blocked? {
    // Null capabilities count as unsupported for cold brew and drip coffee.
    if (drinkType == DrinkType.COLD_BREW && capabilities?.coldBrewMethod == null) {
        return unsupportedMethodAvailability(
            title = R.string.brew_cold_brew_unsupported_title,
            message = R.string.brew_cold_brew_unsupported_message,
        )
    }
    if (drinkType == DrinkType.DRIP_COFFEE && capabilities?.dripCoffeeMethod == null) {
        return unsupportedMethodAvailability(
            title = R.string.brew_drip_unsupported_title,
            message = R.string.brew_drip_unsupported_message,
        )
    }
    return null
}

private fun unsupportedMethodAvailability(title: Int, message: Int) = BrewAvailabilityState.Blocked(
    title = uiText(title),
    message = uiText(message),
    nextAction = uiText(R.string.brew_method_unsupported_action),
    canChooseOtherRecipe = true,
)

private fun DeviceBlockingReason.toAvailabilityState(): BrewAvailabilityState.Blocked =
    when (this) {
        DeviceBlockingReason.WATER -> blocked(
            R.string.brew_block_water_title,
            R.string.brew_block_water_message,
            R.string.brew_block_water_action,
        )
        DeviceBlockingReason.BEANS -> blocked(
            R.string.brew_block_beans_title,
            R.string.brew_block_beans_message,
            R.string.brew_block_beans_action,
        )
        DeviceBlockingReason.MILK -> blocked(
            R.string.brew_block_milk_title,
            R.string.brew_block_milk_message,
            R.string.brew_block_milk_action,
        )
        DeviceBlockingReason.WASTE_BIN -> blocked(
            R.string.brew_block_waste_title,
            R.string.brew_block_waste_message,
            R.string.brew_block_waste_action,
        )
        DeviceBlockingReason.GROUNDS_BIN_NOT_PRESENT -> blocked(
            R.string.brew_error_grounds_title,
            R.string.brew_block_grounds_message,
            R.string.brew_block_grounds_action,
        )
        DeviceBlockingReason.WASTE_WATER -> blocked(
            R.string.brew_block_waste_water_title,
            R.string.brew_block_waste_water_message,
            R.string.brew_block_waste_water_action,
        )
        DeviceBlockingReason.CLEANING -> blocked(
            R.string.brew_block_clean_title,
            R.string.brew_block_clean_message,
            R.string.brew_wait_cleaning,
        )
        DeviceBlockingReason.MAINTENANCE -> blocked(
            R.string.brew_block_maintenance_title,
            R.string.brew_block_maintenance_message,
            R.string.brew_block_maintenance_action,
        )
    }

private fun blocked(title: Int, message: Int, action: Int) = BrewAvailabilityState.Blocked(
    title = uiText(title),
    message = uiText(message),
    nextAction = uiText(action),
)

/**
 * Two or more reasons collapse into one combined message instead of choosing one.
 */
private fun List<DeviceBlockingReason>.toAvailabilityState(): BrewAvailabilityState.Blocked? =
    when {
        isEmpty() -> null
        size == 1 -> first().toAvailabilityState()
        else -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_block_multiple_title),
            message = uiText(R.string.brew_block_multiple_message),
            nextAction = uiText(R.string.brew_block_multiple_action),
        )
    }

private fun brewingAvailabilityMessage(currentDrink: String?, remainingSeconds: Int?): UiText {
    val drink = currentDrink?.takeIf { it.isNotBlank() }
    // Zero or negative remaining time is treated as unknown and left out of the message.
    val seconds = remainingSeconds?.takeIf { it > 0 }
    return when {
        drink != null && seconds != null -> uiText(R.string.brew_busy_with_drink_time, drink, seconds)
        drink != null -> uiText(R.string.brew_busy_with_drink, drink)
        seconds != null -> uiText(R.string.brew_busy_with_time, seconds)
        else -> uiText(R.string.brew_busy_message)
    }
}

fun Throwable.toBrewPreparationMessage(): UiText =
    message.orEmpty().takeUnless(String::isTechnicalDeviceMessage)?.let { UiText.Dynamic(it) }
        ?: uiText(R.string.brew_prepare_recipe_failed)

internal fun Throwable.toBrewOperationMessage(fallback: UiText): UiText =
    message.orEmpty().takeUnless(String::isTechnicalDeviceMessage)?.let { UiText.Dynamic(it) } ?: fallback

/**
 * Null and unrecognized codes fall back to the not-ready text.
 */
fun String?.toBrewFailureMessage(): UiText =
    when (this?.lowercase()) {
        "timeout", "command_timeout" -> uiText(R.string.brew_failure_timeout)
        "device_offline" -> uiText(R.string.brew_failure_offline)
        "device_not_ready" -> uiText(R.string.brew_failure_not_ready)
        "mqtt_publish_failed" -> uiText(R.string.brew_failure_delivery)
        else -> uiText(R.string.brew_failure_not_ready)
    }

/**
 * (?i) applies to the whole pattern, including the snake_case part. "Server returned HTTP 503",
 * "device_busy" and "NullPointer null" all count as technical, as does a blank message.
 */
internal fun String.isTechnicalDeviceMessage(): Boolean =
    isBlank() ||
        contains(Regex("(?i)\\b(busy|exception|undefined|null)\\b|HTTP\\s*\\d+|[a-z]+_[a-z]+"))

/**
 * Only GOOD ignores the tuning status. Every other feedback value is described by it.
 */
internal fun TasteFeedback.toFeedbackMessage(tuningStatus: String?): UiText =
    when (this) {
        TasteFeedback.GOOD -> uiText(R.string.brew_feedback_noted)
        else -> tuningStatus.toAdjustmentFeedbackMessage()
    }

/**
 * A null or unknown status gives the general acknowledgement.
 */
private fun String?.toAdjustmentFeedbackMessage(): UiText = when (this) {
    "applied" -> uiText(R.string.brew_feedback_adjusted)
    "recorded_at_adjustment_limit" -> uiText(R.string.brew_feedback_limit)
    "recorded_capability_unsupported",
    "recorded_no_adjustable_parameter",
    "recorded_no_recipe_context",
    "recorded_stale_version",
    -> uiText(R.string.brew_feedback_no_adjustment)
    else -> uiText(R.string.brew_feedback_noted_full)
}
