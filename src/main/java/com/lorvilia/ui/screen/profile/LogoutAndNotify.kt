/*
 * Signs the user out through AppViewModel, then hands control to the caller's callback.
 */
package com.lorvilia.ui.screen.profile

import com.lorvilia.viewmodel.AppViewModel

suspend fun logoutAndNotify(
    appViewModel: AppViewModel,
    onLogout: () -> Unit
) {
    // onLogout runs only after logout() returns, and is skipped if logout throws.
    appViewModel.logout()
    onLogout()
}
