package com.lorvilia.model

/**
 * UI-facing device model.
 */
data class Device(
    /** Device identifier */
    val id: String,

    /** User-assigned name */
    val name: String,

    /** Hardware code (product code) */
    val deviceCode: String = "",

    /** Whether this is the current device */
    val isCurrent: Boolean = false,

    /** User role on this device */
    val role: DeviceRole = DeviceRole.MEMBER,

    /** Room/location label, null = unassigned */
    val locationTag: String? = null,

    /** When the device was bound */
    val boundAt: Long = System.currentTimeMillis(),

    /** Last time the device was seen online */
    val lastOnlineAt: Long? = System.currentTimeMillis(),

    /** Whether the device is currently reachable. */
    val online: Boolean = true,

    /** Machine-ready flag; null means unknown. */
    val ready: Boolean? = null,

    /** True when a ready value was observed for this device. */
    val readyObserved: Boolean = ready != null,

    /** Source of the latest readiness evidence currently shown. */
    val readinessSource: ReadinessSource = ReadinessSource.LIST,

    /** Wall-clock time of the latest detailed readiness verification, if any. */
    val readinessVerifiedAt: Long? = null,

    /** Whether the cached readiness needs to be refreshed. */
    val readinessRefreshRequired: Boolean = false,

    /** Whether the current snapshot is stale */
    val stale: Boolean = false,

    /** Normalized working state from the machine */
    val working: WorkingState = WorkingState.IDLE,

    /** Raw state string for debugging/display */
    val rawState: String? = null,

    /** Current drink being brewed (if any) */
    val currentDrink: String? = null,

    /** Estimated remaining seconds for current tasks */
    val remainingSeconds: Int? = null,

    val blockingReasons: List<DeviceBlockingReason> = emptyList(),

    /** Blocking reasons whose state was present in the snapshot. */
    val observedBlockingReasons: Set<DeviceBlockingReason> = emptySet(),

    /** Whether this snapshot contains a complete known blocker set. */
    val blockingReasonsComplete: Boolean = false,

    /** Firmware version */
    val firmwareVersion: String? = null,

    /** Hardware version */
    val hardwareVersion: String? = null,

    /** Normalized device capabilities */
    val capabilities: DeviceCapabilities? = null,

    /** Timestamp of the latest telemetry update */
    val lastTelemetryAt: Long? = null,
) {
    /**
     * Computed on every access from the current fields rather than stored, so it stays out of
     * equals, hashCode and copy. Passing null checks readiness with no drink selected.
     */
    val isReadyForBrew: Boolean
        get() = canBrew(null)

    /**
     * All brew gating is delegated to canAcceptBrew. Thermal acceptance is null whenever
     * capabilities is null. readyObserved is passed separately from ready, and copy() keeps the
     * existing readyObserved unless it is set too, because its default applies only at
     * construction.
     */
    fun canBrew(drinkType: DrinkType?): Boolean = canAcceptBrew(
        drinkType = drinkType,
        ready = ready,
        readyObserved = readyObserved,
        online = online,
        stale = stale,
        working = working,
        rawState = rawState,
        blockingReasons = blockingReasons,
        blockingReasonsComplete = blockingReasonsComplete,
        brewAcceptance = capabilities?.thermalBrewAcceptance,
        capabilities = capabilities,
    )
}


private val MILK_DRINK_TYPES = setOf(
    DrinkType.LATTE,
    DrinkType.CAPPUCCINO,
    DrinkType.FLAT_WHITE,
    DrinkType.MACCHIATO,
)

/**
 * With a null drink type, BEANS and MILK both block, because null matches neither exclusion. Hot
 * water and cleaning never need beans.
 */
fun DeviceBlockingReason.blocks(drinkType: DrinkType?): Boolean = when (this) {
    DeviceBlockingReason.BEANS -> drinkType != DrinkType.HOT_WATER && drinkType != DrinkType.CLEAN
    DeviceBlockingReason.MILK -> drinkType == null || drinkType in MILK_DRINK_TYPES
    DeviceBlockingReason.WATER,
    DeviceBlockingReason.WASTE_BIN,
    DeviceBlockingReason.GROUNDS_BIN_NOT_PRESENT,
    DeviceBlockingReason.WASTE_WATER,
    DeviceBlockingReason.CLEANING,
    DeviceBlockingReason.MAINTENANCE,
    -> true
}

fun List<DeviceBlockingReason>.relevantTo(drinkType: DrinkType?): List<DeviceBlockingReason> =
    filter { it.blocks(drinkType) }

internal fun canAcceptBrew(
    drinkType: DrinkType?,
    ready: Boolean?,
    readyObserved: Boolean,
    online: Boolean,
    stale: Boolean,
    working: WorkingState?,
    rawState: String?,
    blockingReasons: List<DeviceBlockingReason>,
    blockingReasonsComplete: Boolean,
    brewAcceptance: String?,
    capabilities: DeviceCapabilities?,
): Boolean {
    // Being offline or stale, lacking a cold brew or drip method, or having a relevant blocking
    // reason refuses the brew before readiness is checked.
    if (!online || stale) return false
    if (drinkType == DrinkType.COLD_BREW && capabilities?.coldBrewMethod == null) return false
    if (drinkType == DrinkType.DRIP_COFFEE && capabilities?.dripCoffeeMethod == null) return false
    if (blockingReasons.relevantTo(drinkType).isNotEmpty()) return false

    // ready counts only if it was observed. An unobserved true is ignored.
    val readyNow = readyObserved && ready == true
    // A machine that is known not to be ready may still take the order if it queues brews until ready.
    val canQueue = (readyObserved && ready == false && blockingReasonsComplete) && (
        drinkType == DrinkType.COLD_BREW || brewAcceptance.equals("queue_until_ready", ignoreCase = true)
    )
    // PREPARING is accepted only when queuing applies and the raw state reads idle. Any other
    // working state, including null, refuses.
    val workingAllowed = working == WorkingState.IDLE ||
        (canQueue && working == WorkingState.PREPARING && rawState.equals("idle", ignoreCase = true))

    return workingAllowed && (readyNow || canQueue)
}
