/*
 * Maps connection events for one device address to readiness or failure signals. It returns null
 * for events to ignore, so the caller keeps waiting.
 */
package com.lorvilia.provisioning

internal class ProtoVersionEventGate(private val expectedAddress: String) {
    fun onEvent(
        eventType: Short,
        deviceAddress: String?,
        versionInfo: String?,
    ): ProtoVersionSignal? {
        // Address match ignores case; a null address never matches.
        if (!deviceAddress.equals(expectedAddress, ignoreCase = true)) {
            return null
        }
        return when (eventType.toInt()) {
            // Ready only once the version text is non-blank; otherwise null, so a later event can
            // still signal.
            1 -> {
                versionInfo
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ProtoVersionSignal.Ready }
            }
            2 -> ProtoVersionSignal.Failed(
                IllegalStateException("BLE 连接或服务发现失败"),
            )
            3 -> ProtoVersionSignal.Failed(
                IllegalStateException("BLE 在读取 proto-ver 前断开"),
            )
            else -> null
        }
    }
}
