/*
 * Conditions that stop a brew; `blocks` lets only BEANS and MILK spare some drink types.
 */
package com.lorvilia.model

enum class DeviceBlockingReason {
    WATER,
    BEANS,
    MILK,
    WASTE_BIN,
    GROUNDS_BIN_NOT_PRESENT,
    WASTE_WATER,
    CLEANING,
    MAINTENANCE,
}
