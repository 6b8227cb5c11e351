/*
 * Holds a device's active and observed blocking reasons with a completeness flag.
 */
package com.lorvilia.viewmodel

import com.lorvilia.model.DeviceBlockingReason

data class BlockingReasonState(
    val activeReasons: List<DeviceBlockingReason>,
    val observedReasons: Set<DeviceBlockingReason>,
    val complete: Boolean,
)
