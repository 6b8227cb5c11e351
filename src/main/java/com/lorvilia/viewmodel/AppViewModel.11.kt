package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.ConnectionState
import com.lorvilia.model.Device
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.DeviceBeanDto
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Keeps the device list and the current device's bean in sync with the server.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LorviLiaRepository(application.applicationContext)

    private val _currentDeviceBean = MutableStateFlow<DeviceBeanDto?>(null)
    private val _hasResolvedCurrentDeviceBean = MutableStateFlow(false)
    private val _devices = MutableStateFlow<List<Device>>(emptyList())

    // Loading states — separate flags for the device list and the current device bean
    private val _isLoadingCurrentDeviceBean = MutableStateFlow(false)
    private val _isLoadingDevices = MutableStateFlow(false)

    private val deviceStateUpdateMutex = Mutex()

    private val _currentDevice = MutableStateFlow(Device(
            id = "demo-device-1",
            name = "Coffee Machine",
            connectionState = ConnectionState.DISCONNECTED
    ))

    private val deviceStateRequestSequence = AtomicLong()
    private val currentBeanRefreshMutex = Mutex()
    private var currentBeanDeviceId: String? = null
    private var currentBeanContentLanguageTag: String? = null
    private var lastCurrentBeanRefreshAtMs = 0L
    private var lastDeviceRefreshAtMs = 0L

    private suspend fun refreshDevicesLocked(): Result<List<Device>> {
        val targetSessionGeneration = repository.currentSessionGeneration()
        // Numbered before the network call, so the number follows start order rather than finish
        // order.
        val requestVersion = deviceStateRequestSequence.incrementAndGet()
        _isLoadingDevices.value = true
        try {
            val result = apiCall {
                val cloudDevices = repository.listDevices()
                deviceStateUpdateMutex.withLock {
        // Results from a session that has since been replaced are dropped here, yet the call still
        // returns them as a success.
        if (!repository.isSessionGenerationCurrent(targetSessionGeneration)) {
                        return@withLock
                    }
                    applyCloudDevices(cloudDevices, requestVersion)
                    clearDeviceSyncFailure()
                    lastDeviceRefreshAtMs = System.currentTimeMillis()
                }
                cloudDevices
            }
            // Failures are recorded only while the request's session is still current.
            result.exceptionOrNull()?.let { error ->
                if (repository.isSessionGenerationCurrent(targetSessionGeneration)) {
                    recordDeviceSyncFailure(error)
                }
            }
            return result
        } finally {
            // A request from an old session leaves the flag alone, so it cannot end loading for a
            // newer session's request.
            if (repository.isSessionGenerationCurrent(targetSessionGeneration)) {
                _isLoadingDevices.value = false
            }
        }
    }

    /**
     * Returns the kept bean without a request when it was fetched for the same device and language
     * less than minAgeMs ago.
     */
    suspend fun refreshCurrentDeviceBeanIfStale(minAgeMs: Long): Result<DeviceBeanDto?> =
        currentBeanRefreshMutex.withLock {
            val targetDeviceId = _currentDevice.value.id
            val targetLanguageTag = AppLocaleManager.currentRequestLanguageTag()
            val ageMs = System.currentTimeMillis() - lastCurrentBeanRefreshAtMs
            if (
                currentBeanDeviceId == targetDeviceId &&
                currentBeanContentLanguageTag == targetLanguageTag &&
                ageMs in 0 until minAgeMs
            ) {
                return@withLock Result.success(_currentDeviceBean.value)
            }
            refreshCurrentDeviceBeanLocked(targetDeviceId)
        }

    suspend fun refreshCurrentDeviceBean(): Result<DeviceBeanDto?> =
        currentBeanRefreshMutex.withLock {
            val targetDeviceId = _currentDevice.value.id
            refreshCurrentDeviceBeanLocked(targetDeviceId)
        }

    private suspend fun refreshCurrentDeviceBeanLocked(
            targetDeviceId: String
    ): Result<DeviceBeanDto?> {
        val isKnownDevice = _devices.value.any { it.id == targetDeviceId }
        // The bean is fetched only for a device in the list. Otherwise it is cleared and null is
        // returned as a success.
        if (!isKnownDevice) {
            clearCurrentDeviceBean()
            return Result.success(null)
        }
        val targetLanguageTag = AppLocaleManager.currentRequestLanguageTag()
        val targetSessionGeneration = repository.currentSessionGeneration()
        val response =
                apiCall {
                            _isLoadingCurrentDeviceBean.value = true
                            val bean = repository.getDeviceBean(targetDeviceId)
                            // Stores the bean only if the session, current device and language are
                            // unchanged since the request began. Otherwise it is returned to the
                            // caller but not kept.
                            if (
                                    shouldApplyCurrentBeanResponse(
                                            targetSessionGeneration,
                                            targetDeviceId,
                                            targetLanguageTag,
                                            repository.currentSessionGeneration(),
                                            _currentDevice.value.id,
                                            AppLocaleManager.currentRequestLanguageTag(),
                                    )
                            ) {
                                _currentDeviceBean.value = bean
                                _hasResolvedCurrentDeviceBean.value = true
                                currentBeanDeviceId = targetDeviceId
                                currentBeanContentLanguageTag = targetLanguageTag
                                lastCurrentBeanRefreshAtMs = System.currentTimeMillis()
                            }
                            bean
                        }
                        .also {
                            // Clear loading whether the request succeeded or failed
                            _isLoadingCurrentDeviceBean.value = false
                        }
        return response
    }
}
