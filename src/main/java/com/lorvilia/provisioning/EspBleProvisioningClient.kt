/*
 * Provisions a coffee machine's Wi-Fi over BLE through the Espressif provisioning library, turning
 * its callback listeners into coroutine suspensions and Results. discover scans for peripherals
 * that advertise the primary service and caches each BluetoothDevice by address, and connect later
 * looks the machine up in that cache. connect waits for the protocol-version event, opens a
 * secured session and checks the device-info reply, storing the ESPDevice and the device info.
 * scanNetworks, provision, getStatus and acknowledgeSuccess need the stored ESPDevice, and the
 * last two also need the stored session id; disconnect clears both. Each custom-endpoint exchange
 * is capped at five seconds.
 */
package com.lorvilia.provisioning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import com.espressif.provisioning.utils.MessengeHelper

import espressif.Constants
import espressif.NetworkConfig

import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

// Suspends until the device reports its protocol version or a failure, or the timeout elapses.
internal suspend fun awaitProtoVersionReadiness(
    timeoutMillis: Long,
    subscribe: (((ProtoVersionSignal) -> Unit) -> (() -> Unit)),
) {
    // On timeout, withTimeout cancels the inner suspension, which runs invokeOnCancellation below,
    // and throws TimeoutCancellationException to the caller.
    withTimeout(timeoutMillis) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val finished = AtomicBoolean(false)
            var unsubscribe: (() -> Unit)? = null

            // The finished flag lets only the first of any signal or cancellation take effect.
            // finish unsubscribes first, then resumes only if the continuation is still active,
            // because a timeout may already have cancelled it.
            fun finish(signal: ProtoVersionSignal) {
                if (!finished.compareAndSet(false, true)) {
                    return
                }
                unsubscribe?.invoke()
                if (!continuation.isActive) {
                    return
                }
                when (signal) {
                    ProtoVersionSignal.Ready -> continuation.resume(Unit)
                    is ProtoVersionSignal.Failed -> continuation.resumeWithException(signal.cause)
                }
            }

            // subscribe must register the callback and return an unsubscribe action. If subscribe
            // throws, the exception leaves this suspension at once.
            unsubscribe = subscribe(::finish)
            // A signal may arrive before the unsubscribe handle was stored.
            if (finished.get()) {
                unsubscribe?.invoke()
            }
            // Cancellation or timeout claims the flag, so a later signal is ignored and the
            // subscription is released only once.
            continuation.invokeOnCancellation {
                if (finished.compareAndSet(false, true)) {
                    unsubscribe?.invoke()
                }
            }
        }
    }
}

class EspBleProvisioningClient(context: Context) : BleProvisioningClient {
    private val appContext = context.applicationContext
    private val manager = ESPProvisionManager.getInstance(appContext)
    /**
     * Filled only by discover and never emptied here, so connect can reach any machine seen by an
     * earlier scan of this instance.
     */
    private val peripherals = LinkedHashMap<String, BluetoothDevice>()
    /**
     * Set by connect and cleared by disconnect; while it is null the other calls fail with the
     * connection-lost message.
     */
    private var device: ESPDevice? = null
    /**
     * Stored only after connect's checks pass; getStatus and acknowledgeSuccess read its
     * sessionId.
     */
    private var deviceInfo: ProvisioningDeviceInfo? = null

    /**
     * Each accepted result replaces the entry for its address, then the whole deduplicated list is
     * emitted, strongest first: rssi -70 then -40 gives the order -40, -70.
     */
    override fun discover(): Flow<List<NearbyCoffeeMachine>> = callbackFlow {
        val found = LinkedHashMap<String, NearbyCoffeeMachine>()
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(UUID.fromString(WifiProvisioningContract.PRIMARY_SERVICE_UUID)))
            .build()

        manager.searchBleEspDevices(listOf(filter), object : BleScanListener {
            override fun scanStartFailed() {
                // Closing with an exception ends the flow with that error for the collector.
                close(IllegalStateException("BLE 扫描启动失败"))
            }

            override fun onPeripheralFound(peripheral: BluetoothDevice, scanResult: ScanResult) {
                // Prefers the advertised name, then falls back to the system name, which is empty
                // when the connect permission is missing.
                val name = scanResult.scanRecord?.deviceName ?: peripheralName(peripheral)
                // A rejected name is neither cached nor emitted.
                if (!WifiProvisioningContract.isSupportedName(name)) return
                peripherals[peripheral.address] = peripheral
                found[peripheral.address] = NearbyCoffeeMachine(peripheral.address, name, scanResult.rssi)
                trySend(found.values.sortedByDescending { it.rssi })
            }

            // Scan completion is ignored, so the flow stays open until the collector cancels or a
            // failure closes it.
            override fun scanCompleted() = Unit
            override fun onFailure(e: Exception) {
                close(e)
            }
        })
        // Stops the library scan once collection ends or the flow closes.
        awaitClose { manager.stopBleScan() }
    }

    override suspend fun connect(machine: NearbyCoffeeMachine): Result<ProvisioningDeviceInfo> =
        provisioningResult {
            // Works only for machines found by discover on this instance; any other id fails with
            // the "search again" message.
            val peripheral = peripherals[machine.peripheralId]
                ?: error("咖啡机已不在附近，请重新查找")
            val espDevice = manager.createESPDevice(
                ESPConstants.TransportType.TRANSPORT_BLE,
                ESPConstants.SecurityType.SECURITY_1
            )
            // Stored before the connection attempt, so disconnect can reach this device from here
            // on.
            device = espDevice
            // The secured session is opened only after the version event reports ready. Each of
            // the two steps has its own ten-second limit.
            connectAndAwaitProtoVersion(espDevice, peripheral)
            awaitSession(espDevice)

            val response = customEndpoint(espDevice, "citaly-device-info", "{}")
            // A missing protocol_version reads as 0 and fails, because only version 1 is accepted.
            require(response.optInt("protocol_version", 0) == 1) { "App 暂不支持这台咖啡机的软件版本" }
            require(response.optString("product_type") == "coffee_machine") { "这不是支持配网的咖啡机" }
            // The suffix taken from the scanned name must match the reply, ignoring case: a name
            // "Cafe-ab12" with a reply of "AB12" passes.
            require(response.optString("display_suffix").equals(machine.displaySuffix, ignoreCase = true)) {
                "设备编号不一致，请重新查找"
            }
            // getString throws when a field is absent, and provisioningResult turns that into a
            // failure; deviceInfo is assigned only when building succeeds.
            ProvisioningDeviceInfo(
                deviceId = response.getString("device_id"),
                displaySuffix = response.getString("display_suffix"),
                sessionId = response.getString("session_id")
            ).also { deviceInfo = it }
        }

    override suspend fun scanNetworks(): Result<List<WifiNetwork>> = provisioningResult {
        val espDevice = requireNotNull(device) { "蓝牙连接已断开" }
        // There is no timeout here, so the call waits until the library reports a list or a
        // failure.
        suspendCancellableCoroutine { continuation ->
            espDevice.scanNetworks(object : WiFiScanListener {
                override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>) {
                    val networks = wifiList.map { it.toWifiNetwork() }
                    // The isActive checks keep a late or repeated callback from resuming a
                    // continuation that is cancelled or already resumed.
                    if (continuation.isActive) continuation.resume(networks)
                }

                override fun onWiFiScanFailed(e: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            })
        }
    }

    override suspend fun provision(ssid: String, password: String): Result<Unit> = provisioningResult {
        val espDevice = requireNotNull(device) { "蓝牙连接已断开" }
        // Sending the credentials and applying them must happen in this order. Apply is sent only
        // after the set reply has status Success.
        val configSet = MessengeHelper.prepareWiFiConfigMsg(ssid, password)
        val setResponse = provisioningConfigResponse(espDevice, configSet)
        // A reply of another kind, or any status other than Success, fails with the rejection
        // message.
        check(setResponse.hasRespSetWifiConfig() && setResponse.respSetWifiConfig.status == Constants.Status.Success) {
            "咖啡机拒绝了 Wi-Fi 信息"
        }

        val apply = MessengeHelper.prepareApplyWiFiConfigMsg()
        val applyResponse = provisioningConfigResponse(espDevice, apply)
        check(applyResponse.hasRespApplyWifiConfig() && applyResponse.respApplyWifiConfig.status == Constants.Status.Success) {
            "咖啡机未能开始连接 Wi-Fi"
        }
    }

    override suspend fun getStatus(): Result<ProvisioningStatus> = provisioningResult {
        val espDevice = requireNotNull(device) { "蓝牙连接已断开" }
        // Throws when connect never completed, even if device is set.
        val session = requireNotNull(deviceInfo).sessionId
        val request = JSONObject().put("action", "get").put("session_id", session).toString()
        val response = customEndpoint(espDevice, "citaly-status", request)
        // A missing attempt_id becomes 0. A blank error, or the text "null", is reported as no
        // error code.
        ProvisioningStatus(
            sessionId = response.getString("session_id"),
            attemptId = response.optInt("attempt_id", 0),
            status = response.optString("status"),
            phase = response.optString("phase"),
            errorCode = response.optString("error").takeUnless { it.isBlank() || it == "null" }
        )
    }

    override suspend fun acknowledgeSuccess(attemptId: Int): Result<Unit> = provisioningResult {
        val espDevice = requireNotNull(device) { "蓝牙连接已断开" }
        val session = requireNotNull(deviceInfo).sessionId
        // Goes to the same endpoint as getStatus, told apart by the action field.
        val request = JSONObject()
            .put("action", "ack")
            .put("session_id", session)
            .put("attempt_id", attemptId)
        val response = customEndpoint(espDevice, "citaly-status", request.toString())
        // Succeeds only when the reply has ok true; otherwise the reply's error text, or
        // ack_not_allowed when it has none, becomes the failure message.
        check(response.optBoolean("ok", false)) { response.optString("error", "ack_not_allowed") }
    }

    override fun disconnect() {
        // With no stored device the link is untouched, but both fields are still cleared, so later
        // calls fail until connect runs again.
        device?.disconnectDevice()
        device = null
        deviceInfo = null
    }

    /**
     * Timeouts from withTimeout become a failed Result, so a machine that stops answering ends in
     * an error. Ordinary cancellation is never swallowed.
     */
    private suspend fun <T> provisioningResult(block: suspend () -> T): Result<T> =
        runCatching { block() }.onFailure { error ->
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
        }

    /**
     * Turns the library's session setup callback into a suspension; the isActive checks ignore
     * callbacks after cancellation.
     */
    private suspend fun initSession(espDevice: ESPDevice) =
        suspendCancellableCoroutine<Unit> { continuation ->
            espDevice.initSession(object : ResponseListener {
                override fun onSuccess(returnData: ByteArray?) {
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onFailure(e: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            })
        }

    /**
     * Ten-second cap, and the timeout reaches callers as a failed Result.
     */
    private suspend fun awaitSession(espDevice: ESPDevice) =
        withTimeout(10_000) { initSession(espDevice) }

    /**
     * Registers the subscriber before starting the connection, so no event is missed. If starting
     * throws, it unregisters and rethrows; otherwise it returns an unregister action that runs
     * once a signal, cancellation or timeout ends the wait.
     */
    private suspend fun connectAndAwaitProtoVersion(espDevice: ESPDevice, peripheral: BluetoothDevice) =
        awaitProtoVersionReadiness(10_000) { onSignal ->
            val subscriber = ProtoVersionSubscriber(espDevice, peripheral.address, onSignal)
            EventBus.getDefault().register(subscriber)
            try {
                espDevice.connectBLEDevice(peripheral, WifiProvisioningContract.PRIMARY_SERVICE_UUID)
            } catch (e: Throwable) {
                EventBus.getDefault().unregister(subscriber)
                throw e
            }
            return@awaitProtoVersionReadiness { EventBus.getDefault().unregister(subscriber) }
        }

    private suspend fun customEndpoint(espDevice: ESPDevice, endpoint: String, request: String): JSONObject {
        // UTF-8 is used both ways; a reply that is not a JSON object makes the JSONObject
        // constructor throw.
        val response = endpointResponse(espDevice, endpoint, request.toByteArray(Charsets.UTF_8))
        return JSONObject(response.toString(Charsets.UTF_8))
    }

    /**
     * Parses the prov-config reply as a protobuf payload; the caller checks which response field
     * is set.
     */
    private suspend fun provisioningConfigResponse(
        espDevice: ESPDevice,
        request: ByteArray
    ): NetworkConfig.NetworkConfigPayload =
        NetworkConfig.NetworkConfigPayload.parseFrom(endpointResponse(espDevice, "prov-config", request))

    /**
     * Five-second cap per request and reply; a timeout becomes a failed Result in
     * provisioningResult.
     */
    private suspend fun endpointResponse(
        espDevice: ESPDevice,
        endpoint: String,
        request: ByteArray
    ): ByteArray = withTimeout(5_000) {
        suspendCancellableCoroutine { continuation ->
            espDevice.sendDataToCustomEndPoint(endpoint, request, object : ResponseListener {
                override fun onSuccess(returnData: ByteArray) {
                    if (continuation.isActive) continuation.resume(returnData)
                }

                override fun onFailure(e: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            })
        }
    }

    /**
     * Codes 2, 3 and 4 all map to WPA2_PSK. Codes without a case here, such as 1 or 5, become
     * UNSUPPORTED but still get a readable label.
     */
    internal fun WiFiAccessPoint.toWifiNetwork(): WifiNetwork = WifiNetwork(
        ssid = wifiName,
        rssi = rssi,
        auth = when (security) {
            0 -> WifiAuth.OPEN
            2, 3, 4 -> WifiAuth.WPA2_PSK
            6 -> WifiAuth.WPA3_SAE
            7 -> WifiAuth.WPA2_WPA3_MIXED
            else -> WifiAuth.UNSUPPORTED
        },
        securityType = securityTypeLabel(security)
    )

    // 将 ESP Wi-Fi 认证类型代码转换为显示用的标签。
    private fun securityTypeLabel(security: Int): String = when (security) {
        0 -> "开放网络"
        1 -> "WEP"
        2 -> "WPA-PSK"
        3 -> "WPA2-PSK"
        4 -> "WPA/WPA2-PSK"
        5 -> "WPA2 企业网络（802.1X）"
        6 -> "WPA3-SAE"
        7 -> "WPA2/WPA3 混合"
        8 -> "WAPI-PSK"
        9 -> "OWE（增强型开放网络）"
        10 -> "WPA3 企业网络"
        else -> "未知认证类型（代码 $security）"
    }

    /**
     * BLUETOOTH_CONNECT exists only from Android 12 (S), so older versions read the name directly.
     */
    @SuppressLint("MissingPermission")
    private fun peripheralName(peripheral: BluetoothDevice): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                appContext,
                android.Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            peripheral.name.orEmpty()
        } else {
            ""
        }
}
