/*
 * Gson model of one device record, with every field nullable so that any key missing from the JSON
 * comes through as null, while capabilities and latest telemetry stay as raw JSON trees.
 */
package com.lorvilia.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Alternate names apply only when reading JSON, so a payload with "serial" fills deviceCode but
 * serializing writes "device_code"; unannotated fields such as role and state must match their
 * property names exactly.
 */
data class DeviceDto(
    @SerializedName("device_id", alternate = ["id"])
    val deviceId: String?,
    @SerializedName("device_code", alternate = ["code", "serial_number", "serial"])
    val deviceCode: String?,
    @SerializedName("nickname", alternate = ["name", "device_name"])
    val nickname: String?,
    @SerializedName("is_current")
    val isCurrent: Boolean?,
    val role: String?,
    @SerializedName("is_online", alternate = ["online"])
    val isOnline: Boolean?,
    val ready: Boolean?,
    val stale: Boolean?,
    val state: String?,
    @SerializedName("firmware_version")
    val firmwareVersion: String?,
    @SerializedName("hardware_version")
    val hardwareVersion: String?,
    val capabilities: JsonElement?,
    @SerializedName("latest_telemetry")
    val latestTelemetry: JsonElement?,
    @SerializedName("last_telemetry_at")
    val lastTelemetryAt: String?,
)
