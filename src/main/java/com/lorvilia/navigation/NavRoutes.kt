/*
 * Defines the route strings for the app's navigation destinations. Patterns with {placeholders}
 * are the templates a destination is registered under. The helper functions build concrete routes
 * by filling those placeholders, so each helper's output must keep its pattern's shape. Some
 * helpers percent-encode their values with Uri.encode, while others insert them as given.
 */
package com.lorvilia.navigation

import android.net.Uri
import com.lorvilia.model.DrinkType

/**
 * Centralised route constants.
 * Use these instead of raw strings to avoid typos.
 */
object NavRoutes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val SPEECH_SETTINGS = "speech_settings"
    const val LANGUAGE_SETTINGS = "language_settings"
    const val PRIVACY_CENTER = "privacy_center"
    const val LEGAL_DOCUMENT = "legal/{documentId}"

    /**
     * Percent-encodes the id so it stays a single path segment, e.g. "terms of use" becomes
     * "legal/terms%20of%20use".
     */
    fun legalDocument(documentId: String): String {
        return "legal/${Uri.encode(documentId)}"
    }

    // Bottom-tab destinations
    const val HOME = "home"
    const val CHAT = "chat"
    const val BEANS = "beans"
    /**
     * BEANS with a fixed newBean=true query appended.
     */
    const val BEANS_NEW = "beans?newBean=true"
    const val PROFILE = "profile"
    const val DRINK_DETAIL = "drink_detail/{drinkId}"  // parameterized
    const val DRINK_EDIT = "drink_edit/{drinkId}"      // parameterized

    // Devices
    const val DEVICES = "devices"
    const val DEVICE_LIST = "device_list"
    const val DEVICE_ADD = "device_add"
    const val DEVICE_DETAIL = "device_detail/{deviceId}"
    const val DEVICE_BIND_SUCCESS = "bind_success/{deviceCode}"
    const val DEVICE_RENAME = "device_rename/{deviceId}"
    const val WIFI_PROVISIONING = "wifi_provisioning?newDevice={newDevice}"

    // Records
    const val RECORDS = "records"
    const val RECORD_LIST = "record_list"
    const val RECORD_DETAIL = "record_detail/{deviceId}/{recordId}"

    const val FAVORITES = "favorites"

    // Brew flow
    const val BREW_CONFIRM = "brew_confirm/{drinkType}"
    const val BREW_CONFIRM_BASELINE = "brew_confirm_baseline/{recipeId}"
    const val BREW_PROGRESS = "brew_progress"
    const val BREW_COMPLETE = "brew_complete"

    // Parameter helpers (avoid manual string concat at call sites)
    fun drinkDetail(id: Long) = "drink_detail/$id"
    fun drinkEdit(id: Long) = "drink_edit/$id"
    fun deviceDetail(id: String) = "device_detail/$id"
    fun bindSuccess(code: String) = "bind_success/$code"
    fun deviceRename(id: String) = "device_rename/$id"
    /**
     * Fills the query placeholder of WIFI_PROVISIONING, e.g. true gives
     * "wifi_provisioning?newDevice=true".
     */
    fun wifiProvisioning(newDevice: Boolean) = "wifi_provisioning?newDevice=$newDevice"
    /**
     * Encodes each id separately, so a device id "a/b" becomes "a%2Fb" and cannot push recordId
     * into a third segment.
     */
    fun recordDetail(deviceId: String, id: String) = "record_detail/${Uri.encode(deviceId)}/${Uri.encode(id)}"
    /** Default drink type used when navigating without an explicit type. */
    fun brewConfirm(drinkType: DrinkType = DrinkType.AMERICANO) = "brew_confirm/${drinkType.name}"
    fun brewConfirmBaseline(recipeId: String) = "brew_confirm_baseline/${Uri.encode(recipeId)}"
}
