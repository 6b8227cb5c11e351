/*
 * A closed set of provisioning failure outcomes, so a when expression over it can handle every
 * case exhaustively.
 */
package com.lorvilia.provisioning

sealed interface WifiProvisioningError {
    data object PermissionDenied : WifiProvisioningError
    data object BluetoothDisabled : WifiProvisioningError
    data object BluetoothNotSupported : WifiProvisioningError
    data object DeviceNotFound : WifiProvisioningError
    data object DeviceReenteredSetup : WifiProvisioningError
    data object ConnectionFailed : WifiProvisioningError
    data object SessionFailed : WifiProvisioningError
    data object ResultUnavailable : WifiProvisioningError
    /**
     * This and the next three come from device codes through provisioningError.
     */
    data object WifiAuthFailed : WifiProvisioningError
    data object WifiApNotFound : WifiProvisioningError
    data object WifiDhcpFailed : WifiProvisioningError
    data object WifiScanFailed : WifiProvisioningError
    /**
     * The fallback for null or unrecognized device error codes.
     */
    data object Generic : WifiProvisioningError
    /**
     * The only variant carrying data: a free-form message for failures outside the fixed cases.
     */
    data class Other(val message: String) : WifiProvisioningError
}
