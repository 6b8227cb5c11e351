package com.lorvilia.navigation

/**
 * What the hold-to-talk overlay shows; shared by AppNavHost and the bottom bar.
 */
internal enum class MicOverlayState {
    Listening,
    Canceling,
}
