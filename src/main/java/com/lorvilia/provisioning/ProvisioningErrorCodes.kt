/*
 * Maps a device error code string to a typed provisioning error.
 */
package com.lorvilia.provisioning

/**
 * Matching is exact and case-sensitive, so null or unknown codes yield Generic.
 */
fun String?.provisioningError(): WifiProvisioningError = when (this) {
    "wifi_auth_failed" -> WifiProvisioningError.WifiAuthFailed
    "wifi_ap_not_found" -> WifiProvisioningError.WifiApNotFound
    "wifi_dhcp_failed" -> WifiProvisioningError.WifiDhcpFailed
    "wifi_scan_failed" -> WifiProvisioningError.WifiScanFailed
    else -> WifiProvisioningError.Generic
}
