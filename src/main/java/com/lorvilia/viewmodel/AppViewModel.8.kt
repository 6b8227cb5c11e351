package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceMember
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.userMessageOr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private companion object

    // ==================== 仓库核心组件 ====================
    private val repository = LorviLiaRepository(application)

    // ==================== 设备状态管理 ====================
    // 设备列表加载状态
    private val _isLoadingDevices = MutableStateFlow(false)

    // 设备成员缓存：[设备ID, 成员列表]
    private val _deviceMembers = MutableStateFlow<Map<String, List<DeviceMember>>>(emptyMap())

    // 正在加载成员的设备ID
    private val _isLoadingDeviceMembers = MutableStateFlow<Set<String>>(emptySet())

    // 设备成员加载错误信息
    private val _deviceMembersErrors = MutableStateFlow<Map<String, String>>(emptyMap())

    // 正在转移所有权的设备ID
    private val _transferringOwnershipDeviceIds = MutableStateFlow<Set<String>>(emptySet())

    // 设备成员请求版本号（用于忽略过期的成员加载请求）
    private val deviceMembersRequestVersions = mutableMapOf<String, Long>()

    /**
     * 异步刷新设备列表（回调形式）
     *
     * @param onComplete 刷新完成回调（成功/失败结果）
     */
    fun refreshDevicesAsync(onComplete: (Result<List<Device>>) -> Unit) {
        _isLoadingDevices.value = true
        viewModelScope.launch {
            val result = refreshDevices()
            onComplete(result)
        }
    }

    /**
     * 刷新设备成员列表
     *
     * 版本控制设计：
     * - 每个设备ID分配递增版本号
     * - 同一设备的新请求发出后，旧请求结果被忽略
     * - 避免竞态条件：慢速旧请求覆盖新请求结果
     *
     * @param deviceId 设备ID
     * @param onComplete 完成回调（成功/失败结果）
     */
    fun refreshDeviceMembers(
        deviceId: String,
        onComplete: (Result<List<DeviceMember>>) -> Unit = {}
    ) {
        // A blank id fails at once, before any loading or error state is changed.
        if (deviceId.isBlank()) {
            onComplete(
                Result.failure(
                    IllegalArgumentException(
                        localizedText(
                            R.string.device_invalid_info
                        )
                    )
                )
            )
            return
        }

        // 递增请求版本号
        val requestVersion = (deviceMembersRequestVersions[deviceId] ?: 0L) + 1L
        // Versions count per device and start at 1. Entries are never removed, so they only grow.
        deviceMembersRequestVersions[deviceId] = requestVersion
        // Captured before launching so a session change while the request is in flight makes every
        // later check fail and the result is dropped.
        val session = repository.currentSessionGeneration()
        _isLoadingDeviceMembers.update { it + deviceId }
        _deviceMembersErrors.update { it - deviceId }

        viewModelScope.launch {
            // A newer call made before this coroutine starts bumps the version, so this one exits
            // without touching the network.
            if (!isRefreshRequestCurrent(session, deviceId, requestVersion)) return@launch

            val result = apiCall { repository.refreshDeviceMembersResult(deviceId).getOrThrow() }
            result.onSuccess { members ->
                if (isRefreshRequestCurrent(session, deviceId, requestVersion)) {
                    _deviceMembers.update { it + (deviceId to members) }
                    _deviceMembersErrors.update { it - deviceId }
                }
            }.onFailure { error ->
                if (isRefreshRequestCurrent(session, deviceId, requestVersion)) {
                    _deviceMembersErrors.update {
                        it + (deviceId to userMessageOr(error, localizedText(R.string.device_members_load_failed)))
                    }
                }
            }
            // Only the newest request for this device clears the loading flag and calls
            // onComplete. A superseded request never calls its callback and leaves the flag to the
            // newer one.
            if (isRefreshRequestCurrent(session, deviceId, requestVersion)) {
                _isLoadingDeviceMembers.update { it - deviceId }
                onComplete(result)
            }
        }
    }

    private fun isRefreshRequestCurrent(
        sessionGeneration: Long,
        deviceId: String,
        requestVersion: Long
    ): Boolean {
        return repository.isSessionGenerationCurrent(sessionGeneration) &&
            deviceMembersRequestVersions[deviceId] == requestVersion
    }

    /**
     * 转移设备所有权
     *
     * 成功后的操作：
     * 1. 清空设备成员缓存
     * 2. 重新刷新设备列表
     * 3. 重新刷新设备成员列表
     *
     * @param deviceId 设备ID
     * @param targetUserDeviceId 目标用户的设备ID
     * @param onComplete 完成回调（成功/失败结果）
     */
    fun transferDeviceOwnership(
        deviceId: String,
        targetUserDeviceId: String,
        onComplete: (Result<Unit>) -> Unit = {}
    ) {
        // Either id blank fails at once, before the device is marked as transferring.
        if (deviceId.isBlank() || targetUserDeviceId.isBlank()) {
            onComplete(
                Result.failure(
                    IllegalArgumentException(
                        localizedText(
                            R.string.device_choose_new_owner_error
                        )
                    )
                )
            )
            return
        }

        viewModelScope.launch {
            _transferringOwnershipDeviceIds.update { it + deviceId }

            val result = apiCall {
                repository.transferDeviceOwnershipResult(deviceId, targetUserDeviceId).getOrThrow()
            }

            result.onSuccess {
                // 转移成功，清空并重新刷新数据
                _deviceMembers.update { it - deviceId }
                _deviceMembersErrors.update { it - deviceId }
                refreshDevices()
                // This bumps the device's version, so any member load already in flight for it is
                // ignored.
                refreshDeviceMembers(deviceId)
            }

            // Runs after both success and failure, so the device never stays marked as
            // transferring.
            _transferringOwnershipDeviceIds.update { it - deviceId }
            onComplete(result)
        }
    }

}
