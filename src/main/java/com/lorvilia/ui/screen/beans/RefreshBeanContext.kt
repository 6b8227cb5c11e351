/*
 * Suspends while the view model refreshes device context, passing true.
 */
package com.lorvilia.ui.screen.beans

import com.lorvilia.viewmodel.AppViewModel

internal suspend fun refreshBeanContext(appViewModel: AppViewModel) {
    appViewModel.refreshDeviceContextFromUser(true)
}
