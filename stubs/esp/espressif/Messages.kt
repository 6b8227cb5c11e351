// Stand-in for the protobuf messages of Espressif's ESP provisioning library (not served here):
// espressif.Constants and espressif.NetworkConfig, only as EspBleProvisioningClient reads them.
// The bytes on the wire are JSON, written by utils/MessengeHelper and answered by
// com.espressif.provisioning.SimulatedCoffeeMachine.
package espressif

import org.json.JSONObject

/**
 * Reads the machine's replies as JSON, whereas the library's generated classes decode binary
 * protobuf.
 */
object Constants {
    enum class Status {
        Success,
        InvalidArgument,
    }
}

object NetworkConfig {
    /**
     * The machine's answer on prov-config: to a set command, an apply command, or neither.
     */
    class NetworkConfigPayload private constructor(private val json: JSONObject) {
        val respSetWifiConfig = RespStatus(json.optJSONObject("resp_set_wifi_config"))
        val respApplyWifiConfig = RespStatus(json.optJSONObject("resp_apply_wifi_config"))

        fun hasRespSetWifiConfig(): Boolean = json.has("resp_set_wifi_config")

        fun hasRespApplyWifiConfig(): Boolean = json.has("resp_apply_wifi_config")

        companion object {
            @JvmStatic
            fun parseFrom(data: ByteArray): NetworkConfigPayload =
                NetworkConfigPayload(JSONObject(data.toString(Charsets.UTF_8)))
        }
    }

    class RespStatus(json: JSONObject?) {
        val status: Constants.Status =
            json?.optString("status")?.let { Constants.Status.valueOf(it) } ?: Constants.Status.InvalidArgument
    }
}
