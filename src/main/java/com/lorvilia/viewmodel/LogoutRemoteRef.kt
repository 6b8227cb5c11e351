/*
 * Returns repository.logoutRemote as a suspend function bound to this repository.
 */
package com.lorvilia.viewmodel

import com.lorvilia.network.LorviLiaRepository

internal fun logoutRemoteRef(repository: LorviLiaRepository): suspend () -> Unit =
    repository::logoutRemote
