/*
 * Sub-steps shown while Wi-Fi credentials are applied and the result is checked.
 */
package com.lorvilia.ui.screen.device.provisioning

enum class WifiConnectionPhase {
    RESTORING_RESULT,
    CONNECTING,
    SENDING_CREDENTIALS,
    CONNECTING_ROUTER,
    CHECKING_RESULT,
    OBTAINING_IP,
    RESTORING_PREVIOUS_WIFI,
}
