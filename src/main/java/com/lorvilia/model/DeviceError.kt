/*
 * Models the device error cases a screen can show. Each case carries a localized title and
 * description, an icon name and up to two optional action labels. All cases extend one sealed
 * base, so a `when` over DeviceError can cover every case without an else branch. Every case
 * except DeviceBusy is a data object with fixed texts. DeviceBusy is a data class because its
 * description depends on the remaining seconds.
 */
package com.lorvilia.model

import com.lorvilia.R
import com.lorvilia.localization.UiText
import com.lorvilia.localization.uiText

/**
 * A null action label means the case offers no such action. LowBeans and LowWater set neither
 * label, and only MilkNotConnected and MilkPathDirty set a secondary label.
 */
sealed class DeviceError(
    val title: UiText,
    val description: UiText,
    val icon: String,
    val primaryActionLabel: UiText? = null,
    val secondaryActionLabel: UiText? = null,
) {
    /**
     * remainingSeconds is passed to uiText together with the message resource. Equality follows
     * this value, so DeviceBusy(30) equals DeviceBusy(30) but not DeviceBusy(10).
     */
    data class DeviceBusy(val remainingSeconds: Int) : DeviceError(
        title = uiText(R.string.error_busy_title),
        description = uiText(R.string.error_busy_message, remainingSeconds),
        icon = "schedule",
        primaryActionLabel = uiText(R.string.error_view_progress),
    )

    data object DeviceOffline : DeviceError(
        title = uiText(R.string.error_offline_title),
        description = uiText(R.string.error_offline_message),
        icon = "wifi_off",
        primaryActionLabel = uiText(R.string.error_switch_machine),
    )

    data object LowBeans : DeviceError(
        title = uiText(R.string.error_low_beans_title),
        description = uiText(R.string.error_low_beans_message),
        icon = "grain",
    )

    data object LowWater : DeviceError(
        title = uiText(R.string.error_low_water_title),
        description = uiText(R.string.error_low_water_message),
        icon = "opacity",
    )

    data object WasteBinFull : DeviceError(
        title = uiText(R.string.error_waste_title),
        description = uiText(R.string.error_waste_message),
        icon = "delete",
        primaryActionLabel = uiText(R.string.error_recheck_cleaned),
    )

    /**
     * Shares its primary action label with WasteBinFull and differs from it only in title,
     * description and icon.
     */
    data object WasteWaterFull : DeviceError(
        title = uiText(R.string.error_waste_water_title),
        description = uiText(R.string.error_waste_water_message),
        icon = "water_damage",
        primaryActionLabel = uiText(R.string.error_recheck_cleaned),
    )

    data object MilkNotConnected : DeviceError(
        title = uiText(R.string.error_milk_disconnected_title),
        description = uiText(R.string.error_milk_disconnected_message),
        icon = "egg_alt",
        primaryActionLabel = uiText(R.string.error_make_americano),
        secondaryActionLabel = uiText(R.string.error_view_machine),
    )

    data object MilkLow : DeviceError(
        title = uiText(R.string.error_milk_low_title),
        description = uiText(R.string.error_milk_low_message),
        icon = "water_drop",
        primaryActionLabel = uiText(R.string.error_recheck_added),
    )

    data object MilkPathDirty : DeviceError(
        title = uiText(R.string.error_milk_path_title),
        description = uiText(R.string.error_milk_path_message),
        icon = "cleaning_services",
        primaryActionLabel = uiText(R.string.error_start_cleaning),
        secondaryActionLabel = uiText(R.string.error_later),
    )

    data object NoPermission : DeviceError(
        title = uiText(R.string.error_no_permission_title),
        description = uiText(R.string.error_no_permission_message),
        icon = "lock",
        primaryActionLabel = uiText(R.string.error_got_it),
    )

    data object NetworkError : DeviceError(
        title = uiText(R.string.error_network_title),
        description = uiText(R.string.error_network_message),
        icon = "wifi_tethering",
        primaryActionLabel = uiText(R.string.error_retry),
    )

    companion object {
        // Builds DeviceBusy directly, so a zero or negative seconds value is kept unchanged.
        fun busy(seconds: Int) = DeviceBusy(seconds)
    }
}
