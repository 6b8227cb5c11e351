package com.lorvilia.jobs

import com.lorvilia.R
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun aSavedSessionOpensHomeAfterTheSplashRefreshingAnExpiredToken() {
        app.node(app.string(R.string.splash_tagline))
        app.node("Kitchen espresso", substring = true)
        app.node(app.string(R.string.home))
    }
}
