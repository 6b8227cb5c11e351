/*
 * The three login methods that AuthResult and AuthSessionRefresher refer to.
 */
package com.lorvilia.auth

enum class LoginMethod {
    GOOGLE,
    WECHAT,
    APPLE,
}
