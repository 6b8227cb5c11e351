/*
 * Builds an AuthResult by refreshing the repository session and merging its token and generation
 * with the saved user profile. Every call passes through this instance's single-flight guard, so
 * overlapping calls share one repository refresh, and a null method fails without calling the
 * repository.
 */
package com.lorvilia.auth

import android.content.Context
import com.lorvilia.network.LorviLiaRepository

class ProviderAuthSessionRefresher(context: Context) : AuthSessionRefresher {
  private val repository = LorviLiaRepository(context.applicationContext)
  private val refreshSingleFlight = RefreshSingleFlight<AuthResult>()

  override suspend fun refresh(method: LoginMethod?, force: Boolean): Result<AuthResult> {
    return refreshSingleFlight.run {
      if (method == null) {
        Result.failure(IllegalStateException("缺少登录方式，无法续期"))
      } else {
        refreshCloudSession(method, force)
      }
    }
  }

  private suspend fun refreshCloudSession(provider: LoginMethod, force: Boolean): Result<AuthResult> {
    return runCatching {
      val session = repository.refreshSession()
      // A missing profile still succeeds, with an empty display name and a null email and avatar.
      val profile = repository.savedUserProfile()
      AuthResult(
        provider = provider,
        accessToken = session.accessToken,
        displayName = profile?.nickname.orEmpty(),
        email = profile?.email,
        avatarUrl = profile?.avatarUrl,
        sessionGeneration = session.sessionGeneration,
      )
    }
  }
}
