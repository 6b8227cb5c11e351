/*
 * Plain value type for a device's reported status: connectivity, work state, resource and
 * container levels, maintenance counters, the drink in progress and the last error.
 */
package com.lorvilia.model

/**
 * Every field but deviceId has a default, so DeviceStatus("x") gives an online, idle device with
 * normal levels and descaleRemaining 18 of descaleTotal 100.
 */
data class DeviceStatus(
    val deviceId: String,
    val online: Boolean = true,
    val working: WorkingState = WorkingState.IDLE,
    val waterLevel: ResourceLevel = ResourceLevel.NORMAL,
    val beanLevel: ResourceLevel = ResourceLevel.NORMAL,
    val milkConnected: Boolean = true,
    val milkLevel: ResourceLevel? = ResourceLevel.NORMAL,
    val wasteBin: ContainerStatus = ContainerStatus.NORMAL,
    val wasteWater: ContainerStatus = ContainerStatus.NORMAL,
    val milkPathStatus: MaintenanceStatus = MaintenanceStatus.NORMAL,
    val descaleRemaining: Int = 18,
    val descaleTotal: Int = 100,
    val currentDrink: String? = null,
    val remainingSeconds: Int? = null,
    val lastError: DeviceError? = null,
)
