/*
 * A value record for one Wi-Fi network's name, signal strength and security mode.
 */
package com.lorvilia.provisioning

data class WifiNetwork(
    val ssid: String,
    val rssi: Int,
    val auth: WifiAuth,
    val securityType: String = "手动输入"
)
