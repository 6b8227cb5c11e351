/*
 * The Wi-Fi security modes a network can report.
 */
package com.lorvilia.provisioning

enum class WifiAuth {
    OPEN,
    WPA2_PSK,
    WPA3_SAE,
    WPA2_WPA3_MIXED,
    /**
     * Catch-all for security modes outside the four listed above.
     */
    UNSUPPORTED
}
