/*
 * Owns one BackendStandIn per Robolectric sandbox and hands it to tests through reset. The server
 * starts lazily on the first reset, so tests that never call reset open no port.
 */
package com.lorvilia

import com.lorvilia.network.NetworkModule
import com.lorvilia.stubs.backend.BackendStandIn
import java.net.URI

/**
 * The backend stand-in (stubs/backend) for tests. It starts once per test JVM on the loopback port
 * that BuildConfig.API_BASE_URL names, which the build sets with
 * -Dapi.base.url=http://127.0.0.1:18480/. Each test resets it, and rebuilds the app's network
 * singleton so that it reads this test's session store.
 */
object TestBackend {
    /**
     * System properties are shared by every sandbox class loader in the JVM, so this key lets one
     * copy stop the server that another copy started.
     */
    private const val STOP_KEY = "lorvilia.testBackend.stop"

    private val standIn: BackendStandIn by lazy {
        val url = URI(BuildConfig.API_BASE_URL)
        check(url.host == "127.0.0.1" && url.port > 0) {
            "BuildConfig.API_BASE_URL is ${BuildConfig.API_BASE_URL}: build with -Dapi.base.url=http://127.0.0.1:18480/"
        }
        // Each Robolectric sandbox (a test class with another @Config) loads its own copy of this
        // object: the server of the sandbox before is stopped so that the port is free again.
        (System.getProperties()[STOP_KEY] as? Runnable)?.run()
        BackendStandIn().also { standIn ->
            standIn.start(url.port)
            System.getProperties()[STOP_KEY] = Runnable { standIn.stop() }
        }
    }

    fun reset(): BackendStandIn {
        FakeAndroidKeyStore.install()
        standIn.reset()
        // Clears NetworkModule's static api field by reflection, so its next use builds a client
        // again.
        NetworkModule::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
        return standIn
    }
}
