package com.lorvilia.viewmodel

internal suspend fun AppViewModel.setCurrentDeviceResult(deviceId: String) {
    // Repository exceptions propagate; this function updates no local state.
    repository.setCurrentDevice(deviceId)
}
