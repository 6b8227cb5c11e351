/*
 * Maps the device endpoints' loosely shaped JSON into app models. The list, detail and member
 * responses prefer their typed fields and otherwise pull the items out of a raw data element.
 * toDevice and runtimeState build Device and DeviceRuntimeState, sharing helpers for the working
 * state, blocking-reason evidence, capabilities and timestamps. Conversation rows become chat
 * messages. Every JSON read goes through tolerant helpers that return null or an empty list on a
 * wrong type instead of throwing.
 */
package com.lorvilia.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvilia.model.BrewMethodCapabilities
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.DeviceCapabilities
import com.lorvilia.model.DeviceRole
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.WorkingState
import java.time.OffsetDateTime

/** The typed devices, else the same items under data (an array, or an object holding devices). */
fun DeviceListResponse.deviceItems(gson: Gson): List<DeviceDto> =
    devices ?: data.itemsUnder("devices").mapNotNull { gson.fromJsonOrNull(it, DeviceDto::class.java) }

/** The typed device, else data (the device itself, or an object holding device). */
fun DeviceDetailResponse.deviceItem(gson: Gson): DeviceDto? =
    device ?: data?.let { it.objectOrNull()?.get("device") ?: it }?.let { gson.fromJsonOrNull(it, DeviceDto::class.java) }

/**
 * Same fallback as deviceItems: a data array is read directly, and an object is read under
 * members. Items that Gson cannot map are dropped.
 */
fun DeviceMembersResponse.memberItems(gson: Gson): List<DeviceMemberDto> =
    members ?: data.itemsUnder("members").mapNotNull { gson.fromJsonOrNull(it, DeviceMemberDto::class.java) }

/** Only "owner" (any case) owns the machine; every other or missing role is a member. */
fun String?.toDeviceRole(): DeviceRole =
    if (equals("owner", ignoreCase = true)) DeviceRole.OWNER else DeviceRole.MEMBER

/**
 * A list or detail entry as the UI model; null without an id. Blocking reasons, the current drink
 * and the remaining time come from latest_telemetry; readiness stays as listed (ReadinessSource.LIST).
 */
fun DeviceDto.toDevice(): Device? {
    // A blank id is treated like a missing one.
    val id = deviceId?.takeIf { it.isNotBlank() } ?: return null
    // A latest_telemetry that is absent or not an object gives null telemetry. The drink and
    // remaining time are then null, and the evidence takes its defaults.
    val telemetry = latestTelemetry.objectOrNull()
    val evidence = telemetry.blockingReasonEvidence()
    // The display name skips blank values, trying nickname, then device code, then id. A blank
    // nickname with code "A1" gives "A1".
    return Device(
        id = id,
        name = nickname?.takeIf { it.isNotBlank() } ?: deviceCode?.takeIf { it.isNotBlank() } ?: id,
        deviceCode = deviceCode.orEmpty(),
        isCurrent = isCurrent == true,
        role = role.toDeviceRole(),
        online = isOnline == true,
        ready = ready,
        stale = stale == true,
        working = state.toWorkingState(ready),
        rawState = state,
        currentDrink = telemetry?.stringOrNull("current_drink"),
        remainingSeconds = telemetry?.intOrNull("remaining_seconds"),
        blockingReasons = evidence.activeReasons,
        observedBlockingReasons = evidence.observedReasons,
        blockingReasonsComplete = evidence.complete,
        firmwareVersion = firmwareVersion,
        hardwareVersion = hardwareVersion,
        capabilities = capabilities.objectOrNull()?.toDeviceCapabilities(),
        lastTelemetryAt = lastTelemetryAt.toEpochMillisOrNull(),
    )
}

/**
 * The state endpoint's data as a runtime snapshot; null when data is not an object. Blocking
 * reasons given at the top and in latest_telemetry are merged. A snapshot that does not say it is
 * fresh counts as stale.
 */
fun DeviceStateResponse.runtimeState(deviceId: String): DeviceRuntimeState? {
    // Data that is not an object, including a list, gives null rather than an empty snapshot.
    val state = data.objectOrNull() ?: return null
    val telemetry = state.get("latest_telemetry").objectOrNull()
    val evidence = state.blockingReasonEvidence().merge(telemetry.blockingReasonEvidence())
    // ready stays null when it is absent or not a boolean, and toWorkingState treats null like
    // true.
    val ready = state.boolOrNull("ready")
    val rawState = state.stringOrNull("state")
    // online accepts either is_online or online. Top-level current_drink and remaining_seconds
    // take precedence over the copies in telemetry.
    return DeviceRuntimeState(
        deviceId = deviceId,
        online = (state.boolOrNull("is_online") ?: state.boolOrNull("online")) == true,
        ready = ready,
        stale = state.boolOrNull("stale") ?: true,
        working = rawState.toWorkingState(ready),
        rawState = rawState,
        currentDrink = state.stringOrNull("current_drink") ?: telemetry?.stringOrNull("current_drink"),
        remainingSeconds = state.intOrNull("remaining_seconds") ?: telemetry?.intOrNull("remaining_seconds"),
        blockingReasons = evidence.activeReasons,
        observedBlockingReasons = evidence.observedReasons,
        blockingReasonsComplete = evidence.complete,
        brewAcceptance = state.stringOrNull("brew_acceptance"),
        capabilities = state.get("capabilities").objectOrNull()?.toDeviceCapabilities(),
        telemetryAt = (state.stringOrNull("telemetry_at") ?: state.stringOrNull("last_telemetry_at")).toEpochMillisOrNull(),
    )
}

/** A user or assistant message with text; other roles and empty rows are left out. */
fun ConversationMessageDto.toChatMessage(): ChatMessage.Text? {
    // Blank text drops the row before the role is checked.
    val body = text?.takeIf { it.isNotBlank() } ?: return null
    // The role is compared case-insensitively. The else branch returns from the whole function, so
    // rows with any other role give null.
    val isUser = when (role?.lowercase()) {
        "user" -> true
        "assistant" -> false
        else -> return null
    }
    // A missing or unparseable created_at becomes timestamp 0.
    return ChatMessage.Text(
        id = id,
        timestamp = createdAt.toEpochMillisOrNull() ?: 0L,
        text = body,
        isUser = isUser,
        hasToolCalls = hasToolCalls,
    )
}

/**
 * The machine's raw state as a WorkingState. An idle machine that reports not ready is still
 * preparing (heating up); unknown states count as preparing too.
 */
private fun String?.toWorkingState(ready: Boolean?): WorkingState = when (this?.lowercase()) {
    // The state is compared in lower case, and null is read as idle. So "Standby" with ready null
    // gives IDLE, while the same state with ready false gives PREPARING.
    null, "idle", "ready", "standby" -> if (ready == false) WorkingState.PREPARING else WorkingState.IDLE
    "brewing", "dispensing", "making" -> WorkingState.BREWING
    "cleaning", "rinsing", "descaling" -> WorkingState.CLEANING
    "heating", "preheating" -> WorkingState.HEATING
    else -> WorkingState.PREPARING
}

/**
 * blocking_reasons holds the active reasons by their lower-case names; blocking_reasons_complete
 * says the list is the whole known set, so every reason counts as observed.
 */
private fun JsonObject?.blockingReasonEvidence(): BlockingReasonEvidence {
    // A null object gives the default evidence, which is what a missing latest_telemetry produces.
    if (this == null) return BlockingReasonEvidence()
    // Names matching no DeviceBlockingReason are ignored. The same reason listed twice, in any
    // letter case, counts once.
    val active = get("blocking_reasons").stringItems().mapNotNull { name ->
        DeviceBlockingReason.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }.distinct()
    // Only a JSON boolean true sets complete. Otherwise observedReasons is just the set of active
    // reasons.
    val complete = boolOrNull("blocking_reasons_complete") == true
    return BlockingReasonEvidence(
        activeReasons = active,
        observedReasons = if (complete) DeviceBlockingReason.entries.toSet() else active.toSet(),
        complete = complete,
    )
}

/**
 * Each field is null when its key is missing or has the wrong type, so a partial capabilities
 * object still maps.
 */
private fun JsonObject.toDeviceCapabilities(): DeviceCapabilities = DeviceCapabilities(
    schemaVersion = intOrNull("schema_version"),
    thermalTechnology = stringOrNull("thermal_technology"),
    thermalBrewAcceptance = stringOrNull("thermal_brew_acceptance"),
    brewSupported = boolOrNull("brew_supported"),
    coldBrewMethod = get("cold_brew_method").objectOrNull()?.toBrewMethod(),
    dripCoffeeMethod = get("drip_coffee_method").objectOrNull()?.toBrewMethod(),
    grinderSupported = boolOrNull("grinder_supported"),
    grinderAutoAdjust = boolOrNull("grinder_auto_adjust"),
    milkSupported = boolOrNull("milk_supported"),
    milkSupplySource = stringOrNull("milk_supply_source"),
    hotWaterSupported = boolOrNull("hot_water_supported"),
    autoRinse = boolOrNull("auto_rinse"),
    descale = boolOrNull("descale"),
    groundsBinPresence = stringOrNull("grounds_bin_presence"),
)

/** Ranges are [min, max] arrays; a method without its volume range or maximum duration is absent. */
private fun JsonObject.toBrewMethod(): BrewMethodCapabilities? {
    val volume = get("volume_ml_range").intRange() ?: return null
    val maxSeconds = intOrNull("max_brew_duration_seconds") ?: return null
    // Unlike the volume range, temperature_range is optional: a missing or malformed one leaves
    // temperatureRange null.
    return BrewMethodCapabilities(
        volumeMlRange = volume,
        temperatureRange = get("temperature_range").intRange(),
        maxBrewDurationSeconds = maxSeconds,
    )
}

/**
 * Items that cannot convert to an int are dropped before the size check. [85, 96] gives 85..96,
 * while [85, "x"] or a three-item array gives null.
 */
private fun JsonElement?.intRange(): IntRange? {
    val values = this?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { runCatching { it.asInt }.getOrNull() }
    return if (values?.size == 2) values[0]..values[1] else null
}

/** Epoch millis as a number, or an ISO-8601 time with offset; anything else is null. */
private fun String?.toEpochMillisOrNull(): Long? {
    if (this.isNullOrBlank()) return null
    // A string of digits is read as epoch millis. An ISO time without an offset fails to parse and
    // gives null.
    return toLongOrNull() ?: runCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }.getOrNull()
}

private fun JsonElement?.objectOrNull(): JsonObject? = this?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * An array is taken as the items themselves, and an object is looked up under key. A missing key
 * or a non-array value there gives an empty list.
 */
private fun JsonElement?.itemsUnder(key: String): List<JsonElement> = when {
    this == null -> emptyList()
    isJsonArray -> asJsonArray.toList()
    isJsonObject -> asJsonObject.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()
    else -> emptyList()
}

/**
 * Non-primitive items such as nested objects are skipped, and numbers come back as text.
 */
private fun JsonElement?.stringItems(): List<String> =
    this?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { item -> item.takeIf { it.isJsonPrimitive }?.asString }.orEmpty()

/**
 * Only real JSON booleans count; the string "true" or the number 1 gives null.
 */
private fun JsonObject.boolOrNull(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

/**
 * A numeric string such as "5" gives 5, and text such as "abc" gives null.
 */
private fun JsonObject.intOrNull(key: String): Int? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

/**
 * Mapping errors become null, so one bad item does not fail a whole list.
 */
private fun <T> Gson.fromJsonOrNull(json: JsonElement, type: Class<T>): T? =
    runCatching { fromJson(json, type) }.getOrNull()
