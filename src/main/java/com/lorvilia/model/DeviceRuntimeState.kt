/*
 * Holds one device's live runtime snapshot and answers whether it can take a brew for a given
 * drink by passing its fields to canAcceptBrew.
 */
package com.lorvilia.model

/**
 * stale defaults to true and blockingReasonsComplete to false, so a snapshot built without these
 * arguments is marked stale, with an incomplete reason list.
 */
data class DeviceRuntimeState(
    val deviceId: String,
    val online: Boolean,
    val ready: Boolean?,
    val stale: Boolean = true,
    val working: WorkingState,
    val rawState: String? = null,
    val currentDrink: String? = null,
    val remainingSeconds: Int? = null,
    val blockingReasons: List<DeviceBlockingReason> = emptyList(),
    val observedBlockingReasons: Set<DeviceBlockingReason> = emptySet(),
    val blockingReasonsComplete: Boolean = false,
    val brewAcceptance: String? = null,
    val capabilities: DeviceCapabilities? = null,
    val telemetryAt: Long? = null,
) {
    /**
     * Takes the first entry of blockingReasons, so list order decides the primary reason; it is
     * null when the list is empty.
     */
    val blockingReason: DeviceBlockingReason? get() = blockingReasons.firstOrNull()

    /**
     * readyObserved lets canAcceptBrew tell readiness never reported (null) apart from readiness
     * reported as false.
     */
    fun canBrew(drinkType: DrinkType?): Boolean =
        canAcceptBrew(
            drinkType = drinkType,
            ready = ready,
            readyObserved = ready != null,
            online = online,
            stale = stale,
            working = working,
            rawState = rawState,
            blockingReasons = blockingReasons,
            blockingReasonsComplete = blockingReasonsComplete,
            brewAcceptance = brewAcceptance,
            capabilities = capabilities,
        )
}
