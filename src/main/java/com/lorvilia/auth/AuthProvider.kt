/*
 * Sign-in provider contract: suspending availability check and sign-out, plus an unavailability
 * reason.
 */
package com.lorvilia.auth

interface AuthProvider {
    suspend fun isAvailable(): Boolean
    suspend fun signOut()
    fun unavailableReason(): String
}
