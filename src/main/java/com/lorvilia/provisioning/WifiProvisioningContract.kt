/*
 * Holds the service UUID and the device-name rules used to recognize provisionable devices.
 */
package com.lorvilia.provisioning

object WifiProvisioningContract {
    const val PRIMARY_SERVICE_UUID = "9f100001-9b5f-4f2e-8f5c-4d5b7f1a0001"
    val DEVICE_NAME_PREFIXES = listOf("CITALY-", "CINO-")
    /**
     * Case-insensitive: CITALY or CINO, a dash, then 4 or 6 hex digits, so "cino-ab12" matches but
     * "CINO-ABC" does not.
     */
    private val DEVICE_NAME_PATTERN = Regex("^(?:CITALY|CINO)-[0-9A-F]{4}(?:[0-9A-F]{2})?$", RegexOption.IGNORE_CASE)

    /**
     * Requires a whole-name match; the prefix list above plays no part here.
     */
    fun isSupportedName(name: String): Boolean = DEVICE_NAME_PATTERN.matches(name)
}
