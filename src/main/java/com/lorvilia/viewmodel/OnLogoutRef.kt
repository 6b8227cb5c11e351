/*
 * Returns a callback bound to this view model's onLogout.
 */
package com.lorvilia.viewmodel

internal fun onLogoutRef(viewModel: AppViewModel): () -> Unit =
    viewModel::onLogout
