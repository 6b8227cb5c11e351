package com.lorvilia.model

/** Known machine capabilities; every field may be absent. */
data class DeviceCapabilities(
    val schemaVersion: Int? = null,
    val thermalTechnology: String? = null,
    val thermalBrewAcceptance: String? = null,
    val brewSupported: Boolean? = null,
    val coldBrewMethod: BrewMethodCapabilities? = null,
    val dripCoffeeMethod: BrewMethodCapabilities? = null,
    val grinderSupported: Boolean? = null,
    val grinderAutoAdjust: Boolean? = null,
    val milkSupported: Boolean? = null,
    val milkSupplySource: String? = null,
    val hotWaterSupported: Boolean? = null,
    val autoRinse: Boolean? = null,
    val descale: Boolean? = null,
    val groundsBinPresence: String? = null,
)
