package com.lorvilia.model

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
