// Stand-in for Espressif's ESP provisioning library (not served here): builds the prov-config
// commands that EspBleProvisioningClient sends. JSON bytes, read by SimulatedCoffeeMachine.
package com.espressif.provisioning.utils

import org.json.JSONObject

/**
 * Writes JSON instead of the library's protobuf messages, and only SimulatedCoffeeMachine reads
 * these bytes.
 */
object MessengeHelper {
    @JvmStatic
    fun prepareWiFiConfigMsg(ssid: String, passphrase: String): ByteArray =
        JSONObject()
            .put("cmd", "set_wifi_config")
            .put("ssid", ssid)
            .put("passphrase", passphrase)
            .toString()
            .toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun prepareApplyWiFiConfigMsg(): ByteArray =
        JSONObject().put("cmd", "apply_wifi_config").toString().toByteArray(Charsets.UTF_8)
}
