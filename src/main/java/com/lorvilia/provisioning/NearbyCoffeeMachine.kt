/*
 * Machine found by a scan, keyed by its Bluetooth address.
 */
package com.lorvilia.provisioning

data class NearbyCoffeeMachine(
    val peripheralId: String,
    val name: String,
    val rssi: Int,
) {
    /**
     * Text after the last '-', or the whole name when there is none: "Cafe-AB12" gives "AB12".
     */
    val displaySuffix: String
        get() = name.substringAfterLast('-', name)
}
