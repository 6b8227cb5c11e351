package com.lorvilia.ui.screen.home

/** Machine card and home layout mode. */
enum class HomeMode {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
     */
    NoDevice,
    DeviceOffline,
    DeviceError,
    Brewing,
    WaitingConfirm,
    NormalIdle,
}
