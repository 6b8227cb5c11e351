/*
 * Refreshes a session for an optional login method, reporting success or failure through Result.
 */
package com.lorvilia.auth

interface AuthSessionRefresher {
    suspend fun refresh(method: LoginMethod?, force: Boolean): Result<AuthResult>
}
