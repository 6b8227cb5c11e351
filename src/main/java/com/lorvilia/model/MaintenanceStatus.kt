/*
 * Defines three maintenance statuses, whose ordinals follow declaration order: NORMAL is 0 and
 * REQUIRED is 2.
 */
package com.lorvilia.model

enum class MaintenanceStatus {
    NORMAL,
    SUGGESTED,
    REQUIRED
}
