/*
 * Result of waiting for protocol-version readiness: ready, or failed with a cause.
 */
package com.lorvilia.provisioning

internal sealed interface ProtoVersionSignal {
    data object Ready : ProtoVersionSignal

    data class Failed(val cause: Throwable) : ProtoVersionSignal
}
