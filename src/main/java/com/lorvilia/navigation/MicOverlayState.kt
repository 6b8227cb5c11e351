package com.lorvilia.navigation

/**
 * Private to this file, so only code here can use it.
 */
private enum class MicOverlayState {
    Listening,
    Canceling,
}
