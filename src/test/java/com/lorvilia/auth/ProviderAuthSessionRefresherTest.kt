/*
 * Checks that ProviderAuthSessionRefresher renews a WeChat session whose access token is about to
 * run out. The test signs in through LorviLiaRepository, rewrites the saved session through
 * AuthSessionStore so the token has only sixty seconds left, and expires tokens on the backend. It
 * then refreshes and checks that the repository holds the new token and that an authenticated call
 * succeeds with it.
 */
package com.lorvilia.auth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvilia.TestBackend
import com.lorvilia.network.AuthSessionStore
import com.lorvilia.network.LorviLiaRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProviderAuthSessionRefresherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun refresherRenewsAnExpiringSession() = runBlocking {
        val backend = TestBackend.reset()
        val repository = LorviLiaRepository(app)
        val signedIn = repository.loginWithWechat("gina")
        // The access token runs out in a minute, and the backend already treats it as gone.
        val store = AuthSessionStore(app)
        // Keeps the refresh token that the sign-in saved, so only the access token's lifetime
        // changes.
        store.saveSession(
            accessToken = signedIn.accessToken,
            accessExpiresInSeconds = 60,
            accessExpiresAtMs = null,
            refreshToken = store.getRefreshSessionSnapshot().refreshToken!!,
            refreshExpiresAtMs = null,
            serverTimeMs = null,
        )
        backend.expireAccessTokens()
        assertTrue(repository.isAccessTokenExpiringSoon())

        val refresher = ProviderAuthSessionRefresher(app)
        // Even with force = false this renews the session, because the token counts as expiring
        // soon.
        val renewed = refresher.refresh(LoginMethod.WECHAT, force = false).getOrThrow()
        assertEquals(LoginMethod.WECHAT, renewed.provider)
        assertNotEquals(signedIn.accessToken, renewed.accessToken)
        assertEquals(renewed.accessToken, repository.savedAccessToken())
        assertFalse(repository.isAccessTokenExpiringSoon())
        // An authenticated call works with the renewed token, and this user has bound no machine,
        // so the list is empty.
        assertTrue(repository.listDevices().isEmpty())
        // With no login method the refresh fails, even when forced.
        assertTrue(refresher.refresh(method = null, force = true).isFailure)
    }
}
