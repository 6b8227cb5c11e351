/*
 * Runs the app end to end under Robolectric and saves two screenshots. The first shows the splash
 * as soon as its tagline is found, and the second shows the login screen once the splash has had
 * time to fade. AppRule supplies the compose test rule, string lookup, node lookup and the until
 * wait that the test steps through.
 */
package com.lorvilia

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import com.lorvilia.jobs.AppRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way it runs here (README): under Robolectric, with the backend stand-in on
 * the loopback port of -Dapi.base.url, MainActivity launched as the launcher does, and the first
 * screen (the splash) and the one it leads to written to target/screenshots/. Not part of
 * `mvn test` (NATIVE graphics cannot load on Arm); run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    /**
     * With user = null, the test then expects the login welcome to follow the splash.
     */
    @get:Rule
    val app = AppRule(user = null)

    /**
     * Creates target/screenshots if it is missing, captures the whole compose root and writes it
     * as a PNG; the quality value 100 is ignored for lossless PNG.
     */
    private fun screenshot(name: String) {
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        val bitmap = app.compose.onRoot().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    @Test
    fun start() {
        app.node(app.string(R.string.splash_tagline))
        screenshot("1-splash")
        app.node(app.string(R.string.login_welcome))
        // A second of the app's time, so the splash has faded out before the picture is taken.
        var frames = 0
        // The predicate is false for its first 20 calls and true on the 21st.
        app.until { ++frames > 20 }
        screenshot("2-login")
    }
}
