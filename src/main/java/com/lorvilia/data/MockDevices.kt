/*
 * Defines four sample devices covering idle, brewing and offline states, and returns a canned
 * DeviceStatus for each one by id. deviceStatus reads only the passed device's id, so its other
 * fields never affect the result. Any id outside the three listed branches gets the offline
 * status.
 */
package com.lorvilia.data

import com.lorvilia.model.ContainerStatus
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceError
import com.lorvilia.model.DeviceStatus
import com.lorvilia.model.MaintenanceStatus
import com.lorvilia.model.ResourceLevel
import com.lorvilia.model.WorkingState

/**
 * lastOnlineAt values are computed once when the object initializes and do not move afterwards.
 */
object MockDevices {
    /**
     * The confirm card in MockChatMessages targets this device, dev_001, by the same name.
     */
    val office = Device(
        id = "dev_001",
        name = "我家的咖啡机",
        deviceCode = "CM-2025-001",
        isCurrent = true,
        locationTag = "办公室",
        online = true,
        ready = true,
        working = WorkingState.IDLE,
    )
    val home = Device(
        id = "dev_002",
        name = "家里咖啡机",
        deviceCode = "CM-2025-002",
        locationTag = "家里",
        online = true,
        ready = true,
        working = WorkingState.IDLE,
    )
    /**
     * lastOnlineAt equals the initialization time. Unlike office and home, ready is not passed
     * here.
     */
    val downstairs = Device(
        id = "dev_003",
        name = "楼下咖啡机",
        deviceCode = "CM-2025-003",
        locationTag = "楼下",
        lastOnlineAt = System.currentTimeMillis(),
        online = true,
        working = WorkingState.BREWING,
    )
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, so lastOnlineAt is four hours before initialization.
     * This device takes the else branch of deviceStatus.
     */
    val meetingRoom = Device(
        id = "dev_004",
        name = "会议室咖啡机",
        deviceCode = "CM-2025-004",
        locationTag = "会议室",
        lastOnlineAt = System.currentTimeMillis() - 4 * 60 * 60 * 1000,
        online = false,
    )

    /**
     * Only office sets isCurrent = true.
     */
    val allDevices: List<Device> = listOf(office, home, downstairs, meetingRoom)

    fun deviceStatus(device: Device): DeviceStatus = when (device.id) {
        // The only status here with descale figures, 18 of 100, and with waste and milk-path
        // fields set.
        office.id -> DeviceStatus(
            deviceId = device.id,
            online = true,
            working = WorkingState.IDLE,
            beanLevel = ResourceLevel.NORMAL,
            waterLevel = ResourceLevel.NORMAL,
            milkConnected = true,
            milkLevel = ResourceLevel.NORMAL,
            wasteBin = ContainerStatus.NORMAL,
            wasteWater = ContainerStatus.NORMAL,
            milkPathStatus = MaintenanceStatus.NORMAL,
            descaleRemaining = 18,
            descaleTotal = 100,
        )
        // Omits milk level, waste and maintenance fields, leaving them to the DeviceStatus
        // defaults.
        home.id -> DeviceStatus(
            deviceId = device.id,
            online = true,
            working = WorkingState.IDLE,
            beanLevel = ResourceLevel.NORMAL,
            waterLevel = ResourceLevel.NORMAL,
            milkConnected = true,
        )
        // This reports BREWING with 30 seconds remaining and a low water tank, consistent with the
        // downstairs Device's working state.
        downstairs.id -> DeviceStatus(
            deviceId = device.id,
            online = true,
            working = WorkingState.BREWING,
            beanLevel = ResourceLevel.NORMAL,
            waterLevel = ResourceLevel.LOW,
            currentDrink = "美式",
            remainingSeconds = 30,
        )
        else -> DeviceStatus(
            deviceId = device.id,
            online = false,
            lastError = DeviceError.DeviceOffline,
        )
    }
}
