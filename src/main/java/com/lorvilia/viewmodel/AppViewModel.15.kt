package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.network.ApiException
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.userMessageOr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val noCurrentDevice = Device(
        id = "",
        name = localizedText(R.string.device_create),
        online = false,
        currentDrinkId = null,
        brewProgress = 0f,
        workState = "AFK",
        isCurrent = false,
        deviceCode = null,
        mtName = null
    )
    private val _currentDevice = MutableStateFlow(noCurrentDevice)
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    private val _hasResolvedDevices = MutableStateFlow(false)
    private val _currentDeviceBean = MutableStateFlow<DeviceBeanDto?>(null)
    private val _hasResolvedCurrentDeviceBean = MutableStateFlow(false)
    private val _deviceSyncError = MutableStateFlow<String?>(null)
    private val appliedDeviceRequestVersions = mutableMapOf<String, DeviceAppliedRequestVersions>()
    private var consecutiveDeviceSyncFailures = 0
    private var deviceListSyncError: String? = null
    private var currentBeanDeviceId: String? = null
    private var currentBeanContentLanguageTag: String? = null
    private var lastCurrentBeanRefreshAtMs = 0L
    private val expiredRuntimeStateDeviceIds = mutableSetOf<String>()

    private fun applyCloudDevices(cloudDevices: List<Device>, requestVersion: Long) {
        // The cloud's current flag wins, and otherwise the first device is used. An empty list
        // gives null, which leaves noCurrentDevice as current.
        val preferredCurrentDeviceId = cloudDevices
            .firstOrNull(Device::isCurrent)
            ?.id
            ?: cloudDevices.firstOrNull()?.id
        val previousDevices = _devices.value.associateBy(Device::id)
        val mergedDevices = cloudDevices.map { device ->
            val previousDevice = previousDevices[device.id]
            val deviceRequestVersions = appliedDeviceRequestVersions[device.id] ?: DeviceAppliedRequestVersions()
            // Telemetry counts as new when the cloud has a timestamp that the previous state lacks or is older than.
            val latestTelemetryAt = device.lastTelemetryAt
            val previousTelemetryAt = previousDevice?.lastTelemetryAt
            val telemetryAdvanced = latestTelemetryAt != null &&
                (previousTelemetryAt == null || latestTelemetryAt > previousTelemetryAt)
            // The list may overwrite runtime state only when this request's version passes the
            // per-device check. The version is recorded only in that case, so a skipped device
            // keeps its earlier version.
            val canApplyListProjection = deviceRequestVersions.canApplyList(requestVersion, telemetryAdvanced)
            mergeDeviceListRuntimeState(
                cloud = device,
                previous = previousDevice,
                allowTelemetryAdvance = canApplyListProjection
            ).copy(isCurrent = device.id == preferredCurrentDeviceId).also {
                if (canApplyListProjection) {
                    appliedDeviceRequestVersions[device.id] =
                        deviceRequestVersions.afterList(requestVersion)
                }
            }
        }
        _devices.value = mergedDevices
        _hasResolvedDevices.value = true
        _currentDevice.value = mergedDevices.firstOrNull(Device::isCurrent) ?: noCurrentDevice
        // This drops expired markers for devices the cloud no longer returns, so they cannot later
        // show the retrying message.
        expiredRuntimeStateDeviceIds.retainAll(mergedDevices.map(Device::id).toSet())
        // This must run after _currentDevice is set, because it reads the current id.
        updateDeviceSyncError()
        // The bean belongs to one device, so it is discarded when the preferred device differs
        // from the one it was loaded for.
        if (currentBeanDeviceId != preferredCurrentDeviceId) {
            clearCurrentDeviceBean()
        }
    }

    private fun applyResolvedCurrentDevice(deviceId: String?, refreshBean: Boolean = true): Boolean {
        val resolved = deviceId?.takeIf(String::isNotBlank) ?: return false
        // A device can be matched by its id or by its deviceCode.
        val current = _devices.value.firstOrNull { it.id == resolved || it.deviceCode == resolved } ?: return false
        _devices.update { devices ->
            devices.map { it.copy(isCurrent = it.id == current.id) }
        }
        _currentDevice.value = current.copy(isCurrent = true)
        updateDeviceSyncError()
        // The old device's bean is cleared before any refresh, so it is never shown for the new
        // device.
        clearCurrentDeviceBean()
        if (refreshBean) {
            viewModelScope.launch { refreshCurrentDeviceBean() }
        }
        return true
    }

    internal fun syncResolvedCurrentDevice(deviceId: String?) {
        // An id that is blank or not in the known list triggers a full device refresh instead.
        if (!applyResolvedCurrentDevice(deviceId, refreshBean = false)) {
            viewModelScope.launch { refreshDevices() }
        }
    }

    private fun clearCurrentDeviceBean() {
        _currentDeviceBean.value = null
        _hasResolvedCurrentDeviceBean.value = false
        currentBeanDeviceId = null
        currentBeanContentLanguageTag = null
        lastCurrentBeanRefreshAtMs = 0L
    }

    private fun clearCurrentDevice() {
        _devices.update { devices ->
            devices.map { it.copy(isCurrent = false) }
        }
        _currentDevice.value = noCurrentDevice
        updateDeviceSyncError()
        clearCurrentDeviceBean()
    }

    private fun clearDeviceSyncFailure() {
        consecutiveDeviceSyncFailures = 0
        deviceListSyncError = null
        updateDeviceSyncError()
    }

    private fun recordDeviceSyncFailure(error: Throwable) {
        consecutiveDeviceSyncFailures += 1
        // The error surfaces only from the third consecutive failure on. Earlier ones stay silent
        // until clearDeviceSyncFailure resets the count.
        if (consecutiveDeviceSyncFailures >= 3) {
            deviceListSyncError = deviceSyncMessage(error)
            updateDeviceSyncError()
        }
    }

    private fun updateDeviceSyncError() {
        // Expired runtime state of the current device takes precedence over any list sync error.
        _deviceSyncError.value = if (expiredRuntimeStateDeviceIds.contains(_currentDevice.value.id)) {
            localizedText(R.string.device_readiness_retrying)
        } else {
            deviceListSyncError
        }
    }

    private fun deviceSyncMessage(error: Throwable): String =
        if ((error as? ApiException)?.isUnauthorized == true) {
            localizedText(R.string.device_session_expired)
        } else {
            localizedText(R.string.device_sync_failed)
        }

    private fun userFacingMessage(error: Throwable, defaultMessage: String): String =
        error.userMessageOr(defaultMessage)

    private class ChatStateChangedException : Exception()

    private companion object {
        val VOICE_RECONCILIATION_OFFSETS_MS = longArrayOf(650L, 1_400L, 2_600L)
    }
}
