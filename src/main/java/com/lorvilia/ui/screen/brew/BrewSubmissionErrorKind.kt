/*
 * Distinguishes an unavailable device from every other brew submission failure.
 */
package com.lorvilia.ui.screen.brew

enum class BrewSubmissionErrorKind {
    DEVICE_UNAVAILABLE,
    GENERAL
}
