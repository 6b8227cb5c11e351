/*
 * Records the highest applied request version separately for list and state; a lower version is
 * refused unless newer telemetry is reported.
 */
package com.lorvilia.viewmodel

import kotlin.math.max

data class DeviceAppliedRequestVersions(
    val listVersion: Long = Long.MIN_VALUE,
    val stateVersion: Long = Long.MIN_VALUE,
) {
    fun canApplyList(requestVersion: Long, hasNewerTelemetry: Boolean): Boolean =
        requestVersion >= listVersion || hasNewerTelemetry

    fun canApplyState(requestVersion: Long, hasNewerTelemetry: Boolean): Boolean =
        requestVersion >= stateVersion || hasNewerTelemetry

    /**
     * max keeps the version from falling: applying 3 after 5 leaves 5.
     */
    fun afterList(requestVersion: Long): DeviceAppliedRequestVersions =
        copy(listVersion = max(listVersion, requestVersion))

    fun afterState(requestVersion: Long): DeviceAppliedRequestVersions =
        copy(stateVersion = max(stateVersion, requestVersion))
}
