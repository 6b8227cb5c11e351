/*
 * Holds a maintenance reminder's title, action label and MaintenanceType.
 */
package com.lorvilia.model

data class MaintenanceReminder(
    val title: String,
    val actionLabel: String,
    val type: MaintenanceType
)
