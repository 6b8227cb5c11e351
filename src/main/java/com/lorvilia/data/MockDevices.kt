package com.lorvilia.data

import com.lorvilia.model.ContainerStatus
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceError
import com.lorvilia.model.DeviceStatus
import com.lorvilia.model.MaintenanceStatus
import com.lorvilia.model.ResourceLevel
import com.lorvilia.model.WorkingState

/**
 * lastOrderAt values are computed once when the object initializes and do not move afterwards.
 */
object MockDevices {
    val office = Device(
        id = "dev_001",
        name = "我家的咖啡机",
        serialNumber = "CM-2025-001",
        isDefault = true,
        location = "办公室",
        isOnline = true,
        isPoweredOn = true,
        workingState = WorkingState.IDLE,
    )
    val home = Device(
        id = "dev_002",
        name = "家里咖啡机",
        serialNumber = "CM-2025-002",
        location = "家里",
        isOnline = true,
        isPoweredOn = true,
        workingState = WorkingState.IDLE,
    )
    val downstairs = Device(
        id = "dev_003",
        name = "楼下咖啡机",
        serialNumber = "CM-2025-003",
        location = "楼下",
        lastOrderAt = System.currentTimeMillis(),
        isOnline = true,
        workingState = WorkingState.BREWING,
    )
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours and fits in Int without overflow.
     */
    val meetingRoom = Device(
        id = "dev_004",
        name = "会议室咖啡机",
        serialNumber = "CM-2025-004",
        location = "会议室",
        lastOrderAt = System.currentTimeMillis() - 4 * 60 * 60 * 1000,
        isOnline = false,
    )

    /**
     * Only office sets isDefault = true.
     */
    val allDevices: List<Device> = listOf(office, home, downstairs, meetingRoom)

    /**
     * Matching is by id alone, so any Device whose id is dev_001, dev_002 or dev_003 gets that
     * canned status. Every other id, meetingRoom's included, falls to the offline else branch.
     */
    fun deviceStatus(device: Device): DeviceStatus = when (device.id) {
        // These values are hardcoded rather than read from the Device, so editing office's fields
        // above does not change them.
        office.id -> DeviceStatus(
            deviceId = device.id,
            isOnline = true,
            workingState = WorkingState.IDLE,
            coffeeBeanStatus = ResourceLevel.NORMAL,
            waterTankStatus = ResourceLevel.NORMAL,
            hasMilkTank = true,
            milkTankStatus = ResourceLevel.NORMAL,
            groundsContainerStatus = ContainerStatus.NORMAL,
            wasteContainerStatus = ContainerStatus.NORMAL,
            maintenanceStatus = MaintenanceStatus.NORMAL,
            maintenanceProgressPercent = 18,
            cleaningProgressPercent = 100,
        )
        // Fields not passed here take the DeviceStatus defaults.
        home.id -> DeviceStatus(
            deviceId = device.id,
            isOnline = true,
            workingState = WorkingState.IDLE,
            coffeeBeanStatus = ResourceLevel.NORMAL,
            waterTankStatus = ResourceLevel.NORMAL,
            hasMilkTank = true,
        )
        // This reports BREWING with 30 percent progress and a low water tank, consistent with the
        // downstairs Device's workingState.
        downstairs.id -> DeviceStatus(
            deviceId = device.id,
            isOnline = true,
            workingState = WorkingState.BREWING,
            coffeeBeanStatus = ResourceLevel.NORMAL,
            waterTankStatus = ResourceLevel.LOW,
            currentDrinkName = "美式",
            currentDrinkProgress = 30,
        )
        else -> DeviceStatus(
            deviceId = device.id,
            isOnline = false,
            error = DeviceError.DeviceOffline,
        )
    }
}
