/*
 * Screen states for device provisioning, each carrying only what its screen needs: a machine, a
 * network list, a chosen network, a connection phase, the joined SSID or an error. The view model
 * publishes one of these at a time through a StateFlow.
 */
package com.lorvilia.ui.screen.device.provisioning

import com.lorvilia.provisioning.NearbyCoffeeMachine
import com.lorvilia.provisioning.WifiNetwork
import com.lorvilia.provisioning.WifiProvisioningError

/**
 * App 配网流程中的一次原子状态。它只描述状态机阶段，不依赖 Android 蓝牙 SDK。
 */
sealed interface WifiProvisioningState {
    data object SearchingDevice : WifiProvisioningState
    data class ConfirmingDevice(val machine: NearbyCoffeeMachine) : WifiProvisioningState
    data object EstablishingEncryptedSession : WifiProvisioningState
    data object PreparingDevice : WifiProvisioningState
    data object ScanningWifi : WifiProvisioningState
    data class SelectingWifi(val networks: List<WifiNetwork>) : WifiProvisioningState
    data class EnteringPassword(val network: WifiNetwork) : WifiProvisioningState
    /**
     * This state is emitted again with a new phase as the device reports progress.
     */
    data class ConnectingWifi(val phase: WifiConnectionPhase) : WifiProvisioningState
    data class Success(val ssid: String) : WifiProvisioningState
    data class Error(val error: WifiProvisioningError) : WifiProvisioningState
}
