/*
 * Three startup authentication states: checking, authenticated or unauthenticated.
 */
package com.lorvilia.viewmodel

enum class StartupAuthState {
    CHECKING,
    AUTHENTICATED,
    UNAUTHENTICATED,
}
