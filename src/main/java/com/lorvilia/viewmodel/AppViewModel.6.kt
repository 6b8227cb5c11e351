package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.Device
import com.lorvilia.network.BeanCatalogDto
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.network.SetDeviceBeanRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {

    suspend fun stopDevice(deviceId: String): Result<Unit> = apiCall { repository.stopDevice(deviceId) }

    /**
     * Marks the device stale both in the list and in the separately held current device, so
     * neither keeps showing the old readiness.
     */
    fun invalidateDeviceReadiness(deviceId: String) {
        val transform: (Device) -> Device = { device ->
            if (device.id == deviceId) {
                device.invalidatedForPhysicalCommand()
            } else {
                device
            }
        }
        // Other devices are returned as they are, so the list keeps its order and size.
        _devices.update { current -> current.map(transform) }
        // The current device is updated only when it is the same device.
        if (_currentDevice.value.id == deviceId) {
            _currentDevice.update { it.invalidatedForPhysicalCommand() }
        }
    }


    suspend fun searchBeanCatalog(
        query: String? = null,
        barcode: String? = null,
        limit: Int = 20
    ): Result<List<BeanCatalogDto>> =
        apiCall { repository.searchBeanCatalog(query = query, barcode = barcode, limit = limit) }

    suspend fun getDeviceBean(deviceId: String): Result<DeviceBeanDto> = apiCall { repository.getDeviceBean(deviceId) }

    suspend fun setDeviceBean(deviceId: String, request: SetDeviceBeanRequest): Result<DeviceBeanDto> {
        // Captured before the request so the success handler compares against the session and
        // language at send time, not at arrival.
        val responseLanguageTag = AppLocaleManager.currentRequestLanguageTag()
        val responseSessionGeneration = repository.currentSessionGeneration()
        return apiCall {
            repository.setDeviceBean(deviceId, request)
        }.onSuccess { bean ->
            // Apply only if session, device and language are still the ones the request was made for.
            if (shouldApplyCurrentBeanResponse(
                    responseSessionGeneration = responseSessionGeneration,
                    responseDeviceId = deviceId,
                    responseLanguageTag = responseLanguageTag,
                    currentSessionGeneration = repository.currentSessionGeneration(),
                    currentDeviceId = _currentDevice.value.id,
                    currentLanguageTag = AppLocaleManager.currentRequestLanguageTag()
                )
            ) {
                // Bean, resolved flag, owning device, language and refresh time are set together,
                // so they describe the same response.
                _currentDeviceBean.value = bean
                _hasResolvedCurrentDeviceBean.value = true
                currentBeanDeviceId = deviceId
                currentBeanContentLanguageTag = responseLanguageTag
                lastCurrentBeanRefreshAtMs = System.currentTimeMillis()
            }
        }
    }

    suspend fun listRecentBrews(deviceId: String, limit: Int = 10): Result<List<RecentBrewDto>> = apiCall { repository.listRecentBrews(deviceId = deviceId, limit = limit) }
}
