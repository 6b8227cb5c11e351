/*
 * Enumerates four maintenance kinds, which carry no data beyond their name and ordinal.
 */
package com.lorvilia.model

enum class MaintenanceType {
    MILK_PATH_CLEAN,
    DESCALE,
    COFFEE_PATH_FLUSH,
    GENERAL
}
