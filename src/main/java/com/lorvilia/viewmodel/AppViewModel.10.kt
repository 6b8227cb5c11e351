package com.lorvilia.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.model.Device
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    private val _currentDevice = MutableStateFlow(Device())
    private val _isUserRefreshingDeviceContext = MutableStateFlow(false)
    private val deviceRefreshMutex = Mutex()
    private var lastDeviceRefreshAtMs = 0L

    suspend fun forceRefreshDeviceContext(
        refreshBean: Boolean,
    ): Result<List<Device>> {
        val deviceResult = refreshDevices()
        // A failed device list skips the runtime and bean refreshes. A runtime failure only
        // expires readiness and does not change the returned result.
        if (deviceResult.isFailure) return deviceResult
        currentDeviceForRuntimeRefresh(force = true)?.let { device ->
            val runtimeResult = refreshDeviceRuntimeState(device.id)
            if (runtimeResult.isFailure) expireRuntimeReadinessIfNeeded(device.id)
        }
        if (refreshBean) refreshCurrentDeviceBean()
        return deviceResult
    }

    suspend fun refreshDeviceSelectorRuntimeStates() {
        val currentDeviceId = _currentDevice.value.id
        _devices.value
            .filter { shouldRefreshForSelector(it, currentDeviceId, SystemClock.elapsedRealtime()) }
            .map { it.id }
            .forEach { deviceId ->
                // The device list may have changed while earlier refreshes were suspended.
                val device = _devices.value.firstOrNull { it.id == deviceId } ?: return@forEach
                // Checked again with a new clock reading, because earlier refreshes in this loop
                // may have suspended for a while.
                if (!shouldRefreshRuntimeState(device, false, SystemClock.elapsedRealtime())) return@forEach
                val result = refreshDeviceRuntimeState(deviceId)
                if (result.isFailure) expireRuntimeReadinessIfNeeded(deviceId)
            }
    }

    private fun currentDeviceForRuntimeRefresh(force: Boolean): Device? {
        val device = _currentDevice.value
        if (!shouldRefreshRuntimeState(device, force, SystemClock.elapsedRealtime())) return null
        return device
    }

    suspend fun refreshDeviceContextFromUser(
        refreshBean: Boolean,
    ): Result<List<Device>> {
        _isUserRefreshingDeviceContext.value = true
        return try {
            forceRefreshDeviceContext(refreshBean)
        } finally {
            _isUserRefreshingDeviceContext.value = false
        }
    }

    suspend fun refreshDevicesIfStale(minAgeMs: Long): Result<List<Device>> {
        return deviceRefreshMutex.withLock {
            // A negative age (clock moved backwards) counts as stale.
            val ageMs = System.currentTimeMillis() - lastDeviceRefreshAtMs
            // Fresh only when 0 <= age < minAgeMs, so minAgeMs <= 0 always refreshes. Last refresh
            // at 1000 and now 1500 with minAgeMs 1000 gives age 500, which returns the cached
            // list.
            if (ageMs in 0 until minAgeMs) Result.success(_devices.value)
            else refreshDevicesLocked()
        }
    }

    suspend fun refreshDevices(): Result<List<Device>> {
        // Mutex is not reentrant, so code holding this lock must call refreshDevicesLocked
        // directly.
        return deviceRefreshMutex.withLock {
            refreshDevicesLocked()
        }
    }

}
