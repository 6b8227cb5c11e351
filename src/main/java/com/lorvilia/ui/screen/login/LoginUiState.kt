/*
 * Login screen state; defaults start in availability checking with no methods and no error.
 */
package com.lorvilia.ui.screen.login

import com.lorvilia.auth.LoginMethod

data class LoginUiState(
    val availableMethods: List<LoginMethod> = emptyList(),
    val isCheckingAvailability: Boolean = true,
    val isSigningIn: Boolean = false,
    val errorMessage: String? = null,
)
