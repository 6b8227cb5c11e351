// Stand-in for Espressif's ESP provisioning library (not served here): the classes and members that
// EspBleProvisioningClient calls, written from those calls. There is no radio: the only machine in
// range is SimulatedCoffeeMachine, which answers each call after a short BLE round trip on the
// main looper.
package com.espressif.provisioning

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import org.greenrobot.eventbus.EventBus

/**
 * Answers BLE provisioning calls from SimulatedCoffeeMachine on the main looper after a delay
 * instead of over a radio, so only that one machine is ever found or linked.
 */
object ESPConstants {
    enum class TransportType { TRANSPORT_BLE }

    enum class SecurityType { SECURITY_1 }
}

/**
 * One network in the machine's Wi-Fi scan. security is the ESP auth mode code (0 open, 3 WPA2 ...).
 */
class WiFiAccessPoint(
    val wifiName: String,
    val rssi: Int,
    val security: Int,
)

/**
 * Posted on EventBus when a BLE link comes up (1), fails (2) or goes down (3).
 */
class DeviceConnectionEvent(
    val eventType: Short,
    val deviceAddress: String?,
)

class ESPProvisionManager private constructor(private val context: Context) {
    private var scanListener: BleScanListener? = null

    /**
     * Reports the machine once, as a scan would see its advertisement, when it advertises a
     * service the filters ask for.
     */
    fun searchBleEspDevices(filters: List<ScanFilter>, listener: BleScanListener) {
        // Reports at most one result and never calls scanCompleted, whereas the library's scan
        // ends by calling it.
        scanListener = listener
        SimulatedCoffeeMachine.answer {
            if (scanListener !== listener) return@answer
            val advertised = filters.isEmpty() ||
                filters.any { it.serviceUuid?.uuid == SimulatedCoffeeMachine.SERVICE_UUID }
            if (!advertised) return@answer
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: return@answer listener.scanStartFailed()
            val peripheral = adapter.getRemoteDevice(SimulatedCoffeeMachine.ADDRESS)
            val record = ScanRecord.parseFromBytes(SimulatedCoffeeMachine.advertisement())
            @Suppress("DEPRECATION")
            val result = ScanResult(
                peripheral,
                record,
                SimulatedCoffeeMachine.RSSI,
                SystemClock.elapsedRealtimeNanos(),
            )
            listener.onPeripheralFound(peripheral, result)
        }
    }

    fun stopBleScan() {
        scanListener = null
    }

    fun createESPDevice(
        transportType: ESPConstants.TransportType,
        securityType: ESPConstants.SecurityType,
    ): ESPDevice = ESPDevice(transportType, securityType)

    companion object {
        // Builds a new manager on every call, whereas the library's getInstance keeps one shared
        // instance.
        fun getInstance(context: Context): ESPProvisionManager =
            ESPProvisionManager(context.applicationContext)
    }
}

/**
 * One BLE link to a machine: connect, open the session, then scan Wi-Fi and call endpoints.
 */
class ESPDevice internal constructor(
    val transportType: ESPConstants.TransportType,
    val securityType: ESPConstants.SecurityType,
) {
    /** The machine's proto-ver answer, read once the link is up. */
    var versionInfo: String? = null
        private set
    private var linked = false
    private var sessionOpen = false

    fun connectBLEDevice(device: BluetoothDevice, primaryServiceUuid: String) {
        SimulatedCoffeeMachine.answer {
            linked = device.address == SimulatedCoffeeMachine.ADDRESS &&
                primaryServiceUuid.equals(SimulatedCoffeeMachine.SERVICE_UUID.toString(), ignoreCase = true)
            if (linked) versionInfo = SimulatedCoffeeMachine.PROTO_VERSION
            EventBus.getDefault().post(DeviceConnectionEvent(if (linked) 1 else 2, device.address))
        }
    }

    fun initSession(listener: ResponseListener) {
        SimulatedCoffeeMachine.answer {
            sessionOpen = linked
            if (sessionOpen) listener.onSuccess(null) else listener.onFailure(IllegalStateException("BLE link is down"))
        }
    }

    fun scanNetworks(listener: WiFiScanListener) {
        SimulatedCoffeeMachine.answer {
            if (sessionOpen) {
                listener.onWifiListReceived(SimulatedCoffeeMachine.scanWifi())
            } else {
                listener.onWiFiScanFailed(IllegalStateException("no session"))
            }
        }
    }

    fun sendDataToCustomEndPoint(path: String, data: ByteArray, listener: ResponseListener) {
        SimulatedCoffeeMachine.answer {
            val reply = try {
                check(sessionOpen) { "no session" }
                SimulatedCoffeeMachine.handle(path, data)
            } catch (e: Exception) {
                return@answer listener.onFailure(e)
            }
            listener.onSuccess(reply)
        }
    }

    /**
     * Only clears local flags and posts no event, whereas the library's call closes the BLE
     * connection.
     */
    fun disconnectDevice() {
        linked = false
        sessionOpen = false
        versionInfo = null
    }
}
