package com.lorvilia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.WorkingState
import com.lorvilia.network.BrewCommandRef
import com.lorvilia.network.BrewRequest
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.network.CommandStatusDto
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: LorviLiaRepository
    private val _devices = MutableStateFlow(mockDevices())
    suspend fun bindDevice(pairCode: String): Result<Device> {
        // Without a deviceId in the response, the pair code doubles as the device id, so later id
        // lookups use it.
        val result = apiCall { repository.bindDevice(pairCode).let { resp ->
            val d = Device(
                id = resp.deviceId ?: pairCode,
                name = resp.deviceName ?: localizedText(R.string.device_default_name, pairCode),
                serialNumber = pairCode,
                isOnline = true,
                isBound = true,
                workingState = WorkingState.IDLE
            )
            // 绑定后立即刷新设备列表，优先使用服务端返回的同 id 设备
            val devices = refreshDevices().getOrNull()
            // Prefer the server's copy of the device with the same id. If the refresh failed or
            // does not list it yet, fall back to the locally built device.
            devices?.firstOrNull { it.id == d.id } ?: d
        }
        }
        // On failure the device list and current device stay unchanged.
        if (result.isSuccess) {
            val device = result.getOrThrow()
            // Only add the device when no entry has its id, so binding the same device again does
            // not duplicate it.
            if (_devices.value.none { it.id == device.id }) {
                addDevice(device)
            }
            setCurrentDevice(device.id)
        }
        return result
    }

    suspend fun renameDeviceOnCloud(deviceId: String, newName: String): Result<Unit> {
        val result = apiCall { repository.renameDevice(deviceId, newName) }
        if (result.isSuccess) {
            // The local name changes only after the cloud rename succeeds. The refresh result is
            // ignored, so a failed refresh does not change the returned result.
            renameDevice(deviceId, newName)
            refreshDevices()
        }
        return result
    }

    suspend fun startBrew(deviceId: String, request: BrewRequest): Result<BrewCommandRef> =
        apiCall { repository.brewDevice(deviceId, request) }

    suspend fun resetRecipeToBaseline(deviceId: String, recipeKey: String): Result<Unit> =
        apiCall { repository.resetRecipeToBaseline(deviceId, recipeKey) }

    suspend fun pollCommand(
        msgId: String,
        waitMs: Int = 3000,
        afterProgressEventId: String? = null
    ): Result<CommandStatusDto> =
        apiCall {
            repository.getCommand(
                msgId,
                waitMs = waitMs,
                afterProgressEventId = afterProgressEventId
            )
        }

}
