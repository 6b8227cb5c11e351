// Stand-in for the coffee machine itself, the one machine in BLE range (the real one is a device).
// It advertises the provisioning service under a name that fits WifiProvisioningContract, answers
// proto-ver, the session, the Wi-Fi scan, prov-config and the citaly-device-info / citaly-status
// endpoints, and joins a network only with the password it holds for it.
package com.espressif.provisioning

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import espressif.Constants
import java.util.UUID
import org.json.JSONObject

/**
 * Firmware replies come from fixed data and elapsed time. An apply starts an attempt that reports
 * connecting for 2 s. After that it fails if the SSID is not listed or the password differs.
 * Otherwise it reports obtaining_ip until 4 s, then success. Only an attempt that has reached
 * success, with the matching session and attempt id, can be acked.
 */
object SimulatedCoffeeMachine {
    const val NAME = "CITALY-1A2B"
    const val ADDRESS = "02:C1:7A:00:1A:2B"
    const val RSSI = -48
    const val PROTO_VERSION = """{"prov":{"ver":"v1.1","sec_ver":1,"cap":["wifi_scan","no_pop"]}}"""
    val SERVICE_UUID: UUID = UUID.fromString("9f100001-9b5f-4f2e-8f5c-4d5b7f1a0001")
    private const val DEVICE_ID = "citaly-00001a2b"
    private const val ROUND_TRIP_MS = 200L
    private const val AUTH_MS = 2_000L
    private const val JOIN_MS = 4_000L

    /**
     * The networks the machine sees. password is what it joins with ("" for an open network);
     * null means it cannot join at all (802.1X).
     */
    class Network(val ssid: String, val rssi: Int, val security: Int, val password: String?)

    val networks = listOf(
        Network(ssid = "LorviLia-Home", rssi = -45, security = 3, password = "espresso123"),
        Network(ssid = "LorviLia-Guest", rssi = -62, security = 0, password = ""),
        Network(ssid = "LorviLia-Office", rssi = -71, security = 5, password = null),
    )

    /** While false the machine answers nothing over BLE, like one switched off or out of range. */
    @Volatile
    var answering = true

    private class Attempt(val id: Int, val ssid: String, val password: String, val startedAt: Long)

    private var sessionId = UUID.randomUUID().toString()
    private var pending: Pair<String, String>? = null
    private var attempt: Attempt? = null
    private var attempts = 0

    /** Power cycle: back in setup mode with a new setup session and no Wi-Fi attempt. */
    fun reset() {
        answering = true
        sessionId = UUID.randomUUID().toString()
        pending = null
        attempt = null
        attempts = 0
    }

    /** Runs block after one BLE round trip, if the machine is answering then. */
    internal fun answer(block: () -> Unit) {
        if (answering) Handler(Looper.getMainLooper()).postDelayed({ if (answering) block() }, ROUND_TRIP_MS)
    }

    /** Flags, the 128-bit service UUID and the complete local name, as advertising data. */
    internal fun advertisement(): ByteArray {
        val uuid = java.nio.ByteBuffer.allocate(16)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits)
            .putLong(SERVICE_UUID.mostSignificantBits)
            .array()
        val name = NAME.toByteArray(Charsets.US_ASCII)
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    internal fun scanWifi(): ArrayList<WiFiAccessPoint> =
        networks.mapTo(ArrayList()) { WiFiAccessPoint(wifiName = it.ssid, rssi = it.rssi, security = it.security) }

    internal fun handle(endpoint: String, request: ByteArray): ByteArray {
        val json = JSONObject(request.toString(Charsets.UTF_8))
        val reply = when (endpoint) {
            "prov-config" -> provConfig(json)
            "citaly-device-info" -> JSONObject()
                .put("protocol_version", 1)
                .put("product_type", "coffee_machine")
                .put("display_suffix", NAME.substringAfterLast('-'))
                .put("device_id", DEVICE_ID)
                .put("session_id", sessionId)
            "citaly-status" -> status(json)
            else -> throw IllegalArgumentException("unknown endpoint $endpoint")
        }
        return reply.toString().toByteArray(Charsets.UTF_8)
    }

    private fun provConfig(command: JSONObject): JSONObject =
        when (command.optString("cmd")) {
            "set_wifi_config" -> {
                val ssid = command.optString("ssid")
                pending = ssid.takeIf { it.isNotEmpty() }?.let { it to command.optString("passphrase") }
                JSONObject().put("resp_set_wifi_config", statusOf(pending != null))
            }
            "apply_wifi_config" -> {
                val credentials = pending
                if (credentials != null) {
                    attempt = Attempt(++attempts, credentials.first, credentials.second, SystemClock.elapsedRealtime())
                }
                JSONObject().put("resp_apply_wifi_config", statusOf(credentials != null))
            }
            else -> JSONObject()
        }

    private fun statusOf(ok: Boolean): JSONObject =
        JSONObject().put("status", if (ok) Constants.Status.Success.name else Constants.Status.InvalidArgument.name)

    /**
     * get: the current attempt's status, which moves on with time: connecting to the AP, then
     * failed (unknown network or wrong password) or obtaining an IP, then success.
     * ack: confirms a successful attempt of this session.
     */
    private fun status(request: JSONObject): JSONObject {
        val current = attempt
        if (request.optString("action") == "ack") {
            val ok = current != null && request.optString("session_id") == sessionId &&
                request.optInt("attempt_id") == current.id && outcome(current).first == "success"
            return if (ok) JSONObject().put("ok", true) else JSONObject().put("ok", false).put("error", "ack_not_allowed")
        }
        val (status, phase, error) = current?.let(::outcome) ?: Triple("idle", "", null)
        return JSONObject()
            .put("session_id", sessionId)
            .put("attempt_id", current?.id ?: 0)
            .put("status", status)
            .put("phase", phase)
            .put("error", error ?: JSONObject.NULL)
    }

    private fun outcome(attempt: Attempt): Triple<String, String, String?> {
        val elapsed = SystemClock.elapsedRealtime() - attempt.startedAt
        val network = networks.firstOrNull { it.ssid == attempt.ssid }
        return when {
            elapsed < AUTH_MS -> Triple("connecting", "connecting_ap", null)
            // For example, LorviLia-Office holds a null password, which never equals the String
            // sent, so an attempt there reads failed with wifi_auth_failed from 2 s on.
            network == null -> Triple("failed", "connecting_ap", "wifi_ap_not_found")
            network.password != attempt.password -> Triple("failed", "connecting_ap", "wifi_auth_failed")
            elapsed < JOIN_MS -> Triple("connecting", "obtaining_ip", null)
            else -> Triple("success", "obtaining_ip", null)
        }
    }
}
