/*
 * Accumulates device blocking reasons from several sources; merge unions the active reasons
 * without duplicates in enum declaration order and ORs the completeness flags.
 */
package com.lorvilia.network

import com.lorvilia.model.DeviceBlockingReason

internal data class BlockingReasonEvidence(
    val activeReasons: List<DeviceBlockingReason> = emptyList(),
    val observedReasons: Set<DeviceBlockingReason> = emptySet(),
    val complete: Boolean = false,
) {
    fun merge(other: BlockingReasonEvidence): BlockingReasonEvidence {
        val activeSet = (activeReasons + other.activeReasons).toSet()
        // Keep active reasons in the enum's declaration order.
        val mergedActive = DeviceBlockingReason.entries.filter(activeSet::contains)
        return BlockingReasonEvidence(
            activeReasons = mergedActive,
            observedReasons = observedReasons + other.observedReasons + activeSet,
            complete = complete || other.complete,
        )
    }
}
