/*
 * Drives the example activity end to end in a JVM test. It starts a local GameServer and writes
 * its base URL into the application's meta-data before the activity is built. It then pumps the
 * main looper until login has enabled the ad button and Admob reports itself initialized. Finally
 * it clicks the button, waits for an ad result line in the log, and stops the server.
 */
package com.ralledor.example

import android.os.Bundle
import android.os.Looper
import com.ralledor.sdk.ads.admob.Admob
import com.ralledor.stubs.server.GameServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The host for the example: a device under Robolectric, the server stand-in on this machine
 * named by the app's meta-data. Run with `mvn -B -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleHost {
    /**
     * Polls for at most 15 seconds. Each round idles the main looper so callbacks posted there can
     * run. On timeout it returns without failing.
     */
    private fun runUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val server = GameServer().start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = Bundle().apply {
            putString("nova.serverBaseUrl", server.baseUrl)
            putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-1~1")
        }
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        runUntil { game.watchAd.isEnabled && Admob.isInitialized.get() }
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        game.watchAd.performClick()
        runUntil { "AdResult" in game.log.text }
        server.stop()
    }
}
