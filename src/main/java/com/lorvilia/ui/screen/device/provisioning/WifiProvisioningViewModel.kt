package com.lorvilia.ui.screen.device.provisioning

import com.lorvilia.provisioning.WifiProvisioningError

/**
 * Unrecognised phase strings fall back to CONNECTING, so a phase reported by the device that is
 * not listed here never throws.
 */
internal fun String.toConnectionPhase(): WifiConnectionPhase =
    when (this) {
        "connecting_ap" -> WifiConnectionPhase.CONNECTING_ROUTER
        "obtaining_ip" -> WifiConnectionPhase.OBTAINING_IP
        "restoring_previous_wifi" -> WifiConnectionPhase.RESTORING_PREVIOUS_WIFI
        else -> WifiConnectionPhase.CONNECTING
    }

internal fun Throwable.toProvisioningError(): WifiProvisioningError =
    when {
        // Matching is by substring of the message. A null message or no match gives
        // ConnectionFailed.
        message?.contains("App 暂不支持") == true -> WifiProvisioningError.SessionFailed
        message?.contains("不是支持") == true -> WifiProvisioningError.SessionFailed
        message?.contains("proto-ver") == true -> WifiProvisioningError.SessionFailed
        message?.contains("Security") == true -> WifiProvisioningError.SessionFailed
        else -> WifiProvisioningError.ConnectionFailed
    }
