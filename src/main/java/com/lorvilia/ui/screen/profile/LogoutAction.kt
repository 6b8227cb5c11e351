package com.lorvilia.ui.screen.profile

import com.lorvilia.viewmodel.AppViewModel

suspend fun LogoutAndNotify(
    appViewModel: AppViewModel,
    onLogout: () -> Unit
) {
    // onLogout runs only after logout() returns, and is skipped if logout throws.
    appViewModel.logout()
    onLogout()
}
