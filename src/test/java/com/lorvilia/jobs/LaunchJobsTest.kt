/*
 * Checks a launch with a saved session whose access token the server has already expired. The
 * splash shows, home loads, and the app saves a replacement token.
 */
package com.lorvilia.jobs

import com.lorvilia.R
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    /**
     * Captured in beforeLaunch, before the token is expired, so it can later be compared with the
     * token the app saves.
     */
    private var savedToken: String? = null

    /** The saved session's access token has run out on the server since the last start. */
    @get:Rule
    val app: AppRule = AppRule(beforeLaunch = { backend ->
        savedToken = app.repository.savedAccessToken()
        backend.expireAccessTokens()
    })

    @Test
    fun aSavedSessionOpensHomeAfterTheSplashRefreshingAnExpiredToken() {
        app.node(app.string(R.string.splash_tagline))
        app.node(app.string(R.string.home_recommendation_title, "Santos Natural"))
        // A changed saved token shows that the app refreshed the session on its own.
        app.until { app.repository.savedAccessToken() != savedToken }
        assertNotEquals(null, app.repository.savedAccessToken())
    }
}
