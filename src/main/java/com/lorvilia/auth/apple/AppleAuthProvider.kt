/*
 * Apple sign-in always reports unavailable, gives a fixed reason, and sign-out does nothing.
 */
package com.lorvilia.auth.apple

import com.lorvilia.auth.AuthProvider

class AppleAuthProvider : AuthProvider {

    override suspend fun isAvailable(): Boolean = false

    override suspend fun signOut() = Unit

    override fun unavailableReason(): String = "Apple 登录即将上线"
}
