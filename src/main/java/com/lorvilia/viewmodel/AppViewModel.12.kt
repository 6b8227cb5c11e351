package com.lorvilia.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceError
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.DeviceStatus
import com.lorvilia.network.LorviLiaRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: LorviLiaRepository
    private val noCurrentDevice: Device

    private val _devices: MutableStateFlow<List<Device>> = MutableStateFlow(emptyList())
    private val _currentDevice: MutableStateFlow<Device>
    private val _hasResolvedDevices = MutableStateFlow(false)
    private val _globalError = MutableStateFlow<DeviceError?>(null)
    private val deviceRuntimeRefreshMutex = Mutex()
    private val deviceStateUpdateMutex = Mutex()
    private val deviceStateRequestSequence = AtomicLong()

    // Last applied request versions per device.
    private val appliedDeviceRequestVersions = mutableMapOf<String, DeviceAppliedRequestVersions>()
    private val expiredRuntimeStateDeviceIds = mutableSetOf<String>()


    fun setCurrentDevice(deviceId: String, onComplete: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            apiCall {
                val response = repository.setCurrentDevice(deviceId)
                if (!response.success) throw IllegalStateException(response.message)
            }.onSuccess {
                // The selection is applied locally without the bean refresh, which the forced
                // refresh right after performs.
                applyResolvedCurrentDevice(deviceId, refreshBean = false)
                forceRefreshDeviceContext(refreshBean = true)
                onComplete(Result.success(Unit))
            }.onFailure {
                onComplete(Result.failure(it))
            }
        }
    }

    fun renameDevice(deviceId: String, newName: String) {
        _devices.update { devices ->
            devices.map { if (it.id == deviceId) it.copy(name = newName) else it }
        }
        // The current device is held separately, so it must be renamed too.
        if (_currentDevice.value.id == deviceId) {
            _currentDevice.update { current -> current.copy(name = newName) }
        }
    }

    fun addDevice(device: Device) {
        // Appends even when a device with the same id is already listed.
        _devices.update { it + device }
        _hasResolvedDevices.value = true
    }

    fun removeDevice(deviceId: String) {
        _devices.update { devices -> devices.filterNot { it.id == deviceId } }
        expiredRuntimeStateDeviceIds.remove(deviceId)
        if (_currentDevice.value.id == deviceId) {
            // Falls back to the first remaining device, or noCurrentDevice when none are left.
            _currentDevice.value = _devices.value.firstOrNull() ?: noCurrentDevice
        }
        updateDeviceSyncError()
    }

    fun setError(error: DeviceError?) {
        _globalError.value = error
    }

    fun getDeviceStatus(deviceId: String): DeviceStatus {
        val device = _devices.value.find { it.id == deviceId } ?: return DeviceStatus(deviceId)
        return DeviceStatus(
            id = device.id,
            online = device.online,
            working = device.working,
            currentDrink = device.currentDrink,
            remainingSeconds = device.remainingSeconds
        )
    }

    /**
     * Reads the device's runtime state and applies it to the device list and the current device,
     * unless a newer request or newer telemetry has already been applied.
     */
    suspend fun refreshDeviceRuntimeState(deviceId: String): Result<DeviceRuntimeState> =
        deviceRuntimeRefreshMutex.withLock {
            // The version is taken before the network call, and the refresh mutex keeps requests
            // one at a time, so later requests always carry higher numbers.
            val version = deviceStateRequestSequence.incrementAndGet()

            var state = apiCall {
                repository.getDeviceState(deviceId)
            }.getOrElse { return Result.failure(it) }
            // Captured right after the response, before waiting on the update mutex, so lock
            // contention doesn't skew the receive time.
            val receivedAtElapsedMs = SystemClock.elapsedRealtime()
            var applied = false
            var outdated = false
            // The list entry wins over the separately held current device, so a device that has
            // left the list can still be compared against the current device.
            val resultState: DeviceRuntimeState? = deviceStateUpdateMutex.withLock {
                val current = _devices.value.find { it.id == deviceId }
                    ?: _currentDevice.value.takeIf { it.id == deviceId }
                val versions = appliedDeviceRequestVersions[deviceId]
                    ?: DeviceAppliedRequestVersions()
                val telemetryAt = state.telemetryAt
                val lastTelemetryAt = current?.lastTelemetryAt
                // Example: telemetryAt 200 against a stored 150 gives true; a response without
                // telemetryAt gives false.
                val newerTelemetry = telemetryAt != null &&
                    (lastTelemetryAt == null || telemetryAt > lastTelemetryAt)
                if (!versions.canApplyState(version, newerTelemetry)) {
                    // A newer request was already applied: report the known state without applying.
                    current?.let { toRuntimeState(it, state) } ?: state.copy(stale = true)
                } else if (current == null ||
                    !isTelemetryOlderThan(state, current.lastTelemetryAt)
                ) {
                    // When the merge yields a runtime state, it replaces the response, so the
                    // list, the current device and the returned value all reflect the merged
                    // device.
                    if (current != null) {
                        toRuntimeState(
                            mergeDeviceRuntimeState(current, state, receivedAtElapsedMs),
                            state
                        )?.let { state = it }
                    }
                    // A device missing from the list leaves the list unchanged here.
                    _devices.update { devices ->
                        devices.map {
                            if (it.id == deviceId) {
                                mergeDeviceRuntimeState(it, state, receivedAtElapsedMs)
                            } else {
                                it
                            }
                        }
                    }
                    if (_currentDevice.value.id == deviceId) {
                        _currentDevice.update {
                            mergeDeviceRuntimeState(it, state, receivedAtElapsedMs)
                        }
                    }
                    // The version is recorded only after the state was written.
                    appliedDeviceRequestVersions[deviceId] = versions.afterState(version)
                    applied = true
                    state
                } else {
                    // The response carries older telemetry than the device already shows.
                    outdated = true
                    toRuntimeState(current, state)
                }
            }
            if (!outdated) {
                if (applied) {
                    expiredRuntimeStateDeviceIds.remove(deviceId)
                    updateDeviceSyncError()
                }
                // Both non-outdated branches always yield a value: the stale branch falls back to
                // a copy of the response, and the applied branch returns state.
                Result.success(resultState!!)
            } else {
                // An outdated snapshot is reported as a failure, not as the shown state.
                expireRuntimeReadinessIfNeeded(deviceId)
                Result.failure(
                    IllegalStateException(localizedText(R.string.device_snapshot_outdated))
                )
            }
        }

}
