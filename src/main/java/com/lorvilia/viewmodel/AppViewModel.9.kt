package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceMember
import com.lorvilia.network.LorviLiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: LorviLiaRepository

    private val _devices = MutableStateFlow<List<Device>>(emptyList())

    private val _deviceMembers = MutableStateFlow<Map<String, List<DeviceMember>>>(emptyMap())

    private val _deviceMembersErrors = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _revokingMemberIds = MutableStateFlow<Set<String>>(emptySet())

    private val _unbindingDeviceIds = MutableStateFlow<Set<String>>(emptySet())

    fun revokeDeviceMember(
        deviceId: String,
        userDeviceId: String,
        onComplete: (Result<Unit>) -> Unit
    ) {
        if (deviceId.isBlank() || userDeviceId.isBlank()) {
            onComplete(Result.failure(IllegalArgumentException(
                localizedText(R.string.device_invalid_member))))
            return
        }
        // Only an owner of a device in the cached list may revoke; an unknown deviceId also fails,
        // because a null role is not true.
        if (_devices.value.firstOrNull { it.id == deviceId }?.role?.isOwner() != true) {
            onComplete(Result.failure(IllegalStateException(
                localizedText(R.string.device_owner_only_remove))))
            return
        }
        val member = _deviceMembers.value[deviceId]?.firstOrNull {
            it.userDeviceId == userDeviceId
        }
        // The member must already be in the cached list for this device, so revoking before
        // members load fails.
        if (member?.isRevocableByOwner() != true) {
            onComplete(Result.failure(IllegalArgumentException(
                localizedText(R.string.device_regular_member_only_remove))))
            return
        }
        // The session generation is captured before launching and rechecked after each suspension;
        // if the session changed, the coroutine returns without clearing the revoking flag or
        // calling onComplete.
        val sessionGeneration = repository.currentSessionGeneration()
        viewModelScope.launch {
            val requestAllowed = repository.isSessionGenerationCurrent(sessionGeneration)
            if (!requestAllowed) return@launch
            _revokingMemberIds.update { it + userDeviceId }
            val result = apiCall {
                repository.revokeDeviceMemberResult(deviceId, userDeviceId)
            }
            val stillCurrent = repository.isSessionGenerationCurrent(sessionGeneration)
            if (!stillCurrent) return@launch
            if (result.isSuccess) {
                // Drop cached members and errors first so the old list is not shown while the
                // refresh runs.
                _deviceMembers.update { it - deviceId }
                _deviceMembersErrors.update { it - deviceId }
                refreshDevices()
                // refreshDevices suspends, so the session may have changed again.
                val refreshedCurrent = repository.isSessionGenerationCurrent(sessionGeneration)
                if (!refreshedCurrent) return@launch
                refreshDeviceMembers(deviceId)
            }
            _revokingMemberIds.update { it - userDeviceId }
            onComplete(result)
        }
    }

    fun unbindDevice(
        deviceId: String,
        replacementDeviceId: String? = null,
        transferOwnerToUserDeviceId: String? = null,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        if (deviceId.isBlank()) {
            onComplete(Result.failure(IllegalArgumentException(
                localizedText(R.string.device_invalid_info))))
            return
        }

        viewModelScope.launch {
            // Because this is a set, overlapping unbinds of one device share an entry, and the
            // first to finish clears it.
            _unbindingDeviceIds.update { it + deviceId }
            val result: Result<Unit> = apiCall {
                repository.unbindDeviceResult(
                    deviceId = deviceId,
                    replacementDeviceId = replacementDeviceId,
                    transferOwnerToUserDeviceId = transferOwnerToUserDeviceId
                )
            }.let { apiResult ->
                val unbindResult = apiResult.getOrElse { return@let Result.failure<Unit>(it) }
                _deviceMembers.update { it - deviceId }
                _deviceMembersErrors.update { it - deviceId }
                // A failed device-list refresh reports failure even though the server unbind
                // already succeeded.
                if (refreshDevices().isFailure) {
                    return@let Result.failure<Unit>(IllegalStateException(
                        localizedText(R.string.device_unbound_refresh_failed)
                    ))
                }
                val successorDeviceId = unbindResult.currentDeviceId
                if (!successorDeviceId.isNullOrBlank()) {
                    // The bean is not refreshed here because it is refreshed once below on both
                    // branches.
                    applyResolvedCurrentDevice(successorDeviceId, refreshBean = false)
                } else {
                    clearCurrentDevice()
                }
                // The bean refresh outcome does not affect the unbind result.
                refreshCurrentDeviceBean()
                Result.success(Unit)
            }
            // Every outcome of the let block reaches this line, so the busy flag is always
            // cleared.
            _unbindingDeviceIds.update { it - deviceId }
            onComplete(result)
        }
    }

    fun refreshUnbindContext(deviceId: String) {
        refreshDevicesAsync()
        refreshDeviceMembers(deviceId)
    }

    suspend fun refreshVisibleDeviceContext(
        refreshBean: Boolean,
        minDeviceAgeMs: Long = 2000L,
        minBeanAgeMs: Long = 30000L
    ): Result<List<Device>> {
        val deviceResult = refreshDevicesIfStale(minDeviceAgeMs)
        if (deviceResult.isFailure) return deviceResult
        currentDeviceForRuntimeRefresh(force = false)?.let { device ->
            refreshDeviceRuntimeState(device.id).onFailure {
                // A runtime refresh failure does not change the returned device result.
                expireRuntimeReadinessIfNeeded(device.id)
            }
        }
        if (!refreshBean) return deviceResult
        refreshCurrentDeviceBeanIfStale(minBeanAgeMs)
        return deviceResult
    }

}
