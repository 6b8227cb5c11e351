package com.lorvilia.auth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvilia.TestBackend
import com.lorvilia.network.AuthSessionStore
import com.lorvilia.network.LorviLiaRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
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
    fun refresherRenewsAnExpiringSessionOnceForConcurrentCallers() = runBlocking {
        val backend = TestBackend.reset()
        val repository = LorviLiaRepository(app)
        val signedIn = repository.loginWithWechat("gina")
        // The access token runs out in a minute, and the backend already treats it as gone.
        val store = AuthSessionStore(app)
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

        // Both callers share one api/auth/refresh call: the rotated refresh token is presented once,
        // a second presentation would revoke the session.
        val refresher = ProviderAuthSessionRefresher(app)
        val results = listOf(
            async { refresher.refresh(LoginMethod.WECHAT, force = false) },
            async { refresher.refresh(LoginMethod.WECHAT, force = false) },
        ).awaitAll()

        val renewed = results[0].getOrThrow()
        assertEquals(renewed, results[1].getOrThrow())
        assertEquals(LoginMethod.WECHAT, renewed.provider)
        assertNotEquals(signedIn.accessToken, renewed.accessToken)
        assertEquals(renewed.accessToken, repository.savedAccessToken())
        assertFalse(repository.isAccessTokenExpiringSoon())
        assertTrue(repository.listDevices().isEmpty())
        assertTrue(refresher.refresh(method = null, force = true).isFailure)
    }
}
