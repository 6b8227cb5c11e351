/*
 * Contract for one Bluetooth provisioning session: discover nearby machines as a stream, connect
 * to one, then scan Wi-Fi networks, send credentials, read status and acknowledge success, and
 * finally disconnect.
 */
package com.lorvilia.provisioning

import kotlinx.coroutines.flow.Flow

interface BleProvisioningClient {
    fun discover(): Flow<List<NearbyCoffeeMachine>>

    suspend fun connect(machine: NearbyCoffeeMachine): Result<ProvisioningDeviceInfo>

    suspend fun getStatus(): Result<ProvisioningStatus>

    suspend fun scanNetworks(): Result<List<WifiNetwork>>

    suspend fun provision(
        ssid: String,
        password: String,
    ): Result<Unit>

    suspend fun acknowledgeSuccess(attemptId: Int): Result<Unit>

    fun disconnect()
}
