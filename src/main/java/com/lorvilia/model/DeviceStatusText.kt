/*
 * Turns a device's state into localized status and unavailability text, and maps each blocking
 * reason to status, reason and action wording. statusSubtitle and unavailableReasonText first
 * narrow the blocking reasons to the given drink type, then run an ordered list of checks where
 * the first match wins. readinessLabel uses canBrew and falls back to statusSubtitle. The two
 * walks rank states differently: the subtitle puts brewing and cleaning ahead of blocking reasons,
 * while the unavailable text puts blocking reasons first.
 */
package com.lorvilia.model

import com.lorvilia.R
import com.lorvilia.localization.UiText
import com.lorvilia.localization.uiText

const val CURRENT_DEVICE_DISPLAY_NAME = "我家的咖啡机"

const val APP_DISPLAY_NAME = "咖啡搭子"

fun Device.statusSubtitle(drinkType: DrinkType? = null): UiText {
    val availabilityReasons = blockingReasons.relevantTo(drinkType)
    if (!online) return uiText(R.string.status_offline)
    if (working == WorkingState.BREWING) {
        // A blank drink name or a negative remaining count is treated as missing. For example, the
        // name "Latte" with remainingSeconds = -1 yields the drink-only brewing text.
        val cleanDrinkName = currentDrink?.takeIf { it.isNotBlank() }
        val cleanRemaining = remainingSeconds?.takeIf { it >= 0 }
        return when {
            cleanDrinkName != null && cleanRemaining != null ->
                uiText(R.string.status_brewing_drink_remaining, cleanDrinkName, cleanRemaining)
            cleanDrinkName != null -> uiText(R.string.status_brewing_drink, cleanDrinkName)
            cleanRemaining != null -> uiText(R.string.status_brewing_remaining, cleanRemaining)
            else -> uiText(R.string.status_brewing)
        }
    }
    if (working == WorkingState.CLEANING) return uiText(R.string.status_cleaning)
    // Each relevant reason becomes its short status text, joined by the separator resource. For
    // example, WATER and BEANS produce two joined parts.
    if (availabilityReasons.isNotEmpty()) {
        return UiText.Join(
            parts = availabilityReasons.map { it.statusText() },
            separatorId = R.string.status_separator,
        )
    }
    if (working == WorkingState.HEATING) return uiText(R.string.status_heating)
    // Only a raw state from the explicit list shows preparing at this point. Any other PREPARING
    // state first passes through the stale and not-ready checks below.
    if (working == WorkingState.PREPARING && isExplicitPreparingState(rawState)) return uiText(R.string.status_preparing)
    if (stale) return uiText(R.string.status_checking)
    // A device marked not ready with no relevant blocking reason shows the unknown-reason text
    // instead of preparing.
    if (ready == false && availabilityReasons.isEmpty()) return uiText(R.string.status_reason_unknown)
    if (working == WorkingState.PREPARING) return uiText(R.string.status_preparing)
    if (ready == null) return uiText(R.string.status_checking)
    return uiText(R.string.status_online_idle)
}

fun Device.readinessLabel(drinkType: DrinkType? = null): UiText =
    if (canBrew(drinkType)) {
        uiText(R.string.status_ready)
    } else {
        statusSubtitle(drinkType)
    }

fun Device.unavailableReasonText(drinkType: DrinkType? = null): UiText {
    val availabilityReasons = blockingReasons.relevantTo(drinkType)
    return when {
        !online -> uiText(R.string.unavailable_offline)
        availabilityReasons.isNotEmpty() -> UiText.Join(
            parts = availabilityReasons.map { it.reasonText() },
            separatorId = R.string.reason_separator,
        )
        working == WorkingState.BREWING -> uiText(R.string.unavailable_brewing)
        working == WorkingState.CLEANING -> uiText(R.string.unavailable_cleaning)
        working == WorkingState.HEATING -> uiText(R.string.unavailable_heating)
        stale -> uiText(R.string.unavailable_updating)
        ready == null -> uiText(R.string.unavailable_checking)
        // Unknown is used only when the device is not ready and its raw state is not an explicit
        // preparing word. Every other remaining case, including ready == true on a device that is
        // not brewable, falls through to the preparing text.
        ready == false && availabilityReasons.isEmpty() && !isExplicitPreparingState(rawState) ->
            uiText(R.string.unavailable_unknown)
        else -> uiText(R.string.unavailable_preparing)
    }
}

/**
 * Lowercases the raw state before matching, so "BUSY" matches and a null state never does.
 */
private fun isExplicitPreparingState(state: String?): Boolean =
    when (state?.lowercase()) {
        "in_progress",
        "initializing",
        "busy",
        "menu",
        "setup",
        "working",
        "running",
        "not_ready",
        "initialization",
        -> true
        else -> false
    }

/**
 * This gives the short status wording used in the subtitle join, separate from the longer
 * reasonText wording below.
 */
fun DeviceBlockingReason.statusText(): UiText = uiText(
    when (this) {
        DeviceBlockingReason.WATER -> R.string.blocking_status_water
        DeviceBlockingReason.BEANS -> R.string.blocking_status_beans
        DeviceBlockingReason.MILK -> R.string.blocking_status_milk
        DeviceBlockingReason.WASTE_BIN -> R.string.blocking_status_waste
        DeviceBlockingReason.GROUNDS_BIN_NOT_PRESENT -> R.string.blocking_status_grounds
        DeviceBlockingReason.WASTE_WATER -> R.string.blocking_status_waste_water
        DeviceBlockingReason.CLEANING -> R.string.blocking_status_cleaning
        DeviceBlockingReason.MAINTENANCE -> R.string.blocking_status_maintenance
    },
)

fun DeviceBlockingReason.reasonText(): UiText = uiText(
    when (this) {
        DeviceBlockingReason.WATER -> R.string.blocking_reason_water
        DeviceBlockingReason.BEANS -> R.string.blocking_reason_beans
        DeviceBlockingReason.MILK -> R.string.blocking_reason_milk
        DeviceBlockingReason.WASTE_BIN -> R.string.blocking_reason_waste
        DeviceBlockingReason.GROUNDS_BIN_NOT_PRESENT -> R.string.blocking_reason_grounds
        DeviceBlockingReason.WASTE_WATER -> R.string.blocking_reason_waste_water
        DeviceBlockingReason.CLEANING -> R.string.blocking_reason_cleaning
        DeviceBlockingReason.MAINTENANCE -> R.string.blocking_reason_maintenance
    },
)

/**
 * These are literal strings, not resources like the two mappings above, so they do not follow the
 * app's localization.
 */
fun DeviceBlockingReason.actionText(): String = when (this) {
    DeviceBlockingReason.WATER -> "加水"
    DeviceBlockingReason.BEANS -> "补充咖啡豆"
    DeviceBlockingReason.MILK -> "检查奶盒"
    DeviceBlockingReason.WASTE_BIN -> "清理废渣盒"
    DeviceBlockingReason.GROUNDS_BIN_NOT_PRESENT -> "正确放入渣盒"
    DeviceBlockingReason.WASTE_WATER -> "清理废水盘"
    DeviceBlockingReason.CLEANING -> "完成清洗"
    DeviceBlockingReason.MAINTENANCE -> "完成维护"
}
