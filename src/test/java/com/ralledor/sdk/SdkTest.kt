package com.ralledor.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralledor.core.LoginHistoryCache
import com.ralledor.core.SdkContext
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.ads.admob.Admob
import com.ralledor.sdk.ads.max.AppLovinMax
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.stubs.server.GameServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the SDK the way a game does: a host app under Robolectric, the server stand-in on a free
 * port, named by the app's meta-data.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var server: GameServer
    lateinit var app: Application
    lateinit var host: ActivityController<Activity>
    lateinit var activity: Activity

    @Before
    fun startHost() {
        // Reset runs before onApplicationCreate, so the SDK sees no application left over from an
        // earlier test.
        resetSdk()
        server = GameServer().start()
        app = RuntimeEnvironment.getApplication()
        // The meta-data is written before the SDK starts, so the SDK talks to this test's server
        // on its own port.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = Bundle().apply {
            putString("nova.serverBaseUrl", server.baseUrl)
            putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-1~1")
            putString("maxSdkKey", "max-key")
        }
        NovaKit.onApplicationCreate(app)
        // setup takes the activity through create, start and resume.
        host = Robolectric.buildActivity(Activity::class.java).setup()
        activity = host.get()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs the main looper until the promise settles.
     */
    fun <T> await(promise: PromiseInterface<T>): Result<T> {
        var result: Result<T>? = null
        // then and otherwise record the outcome. The loop idles and sleeps 5 ms so that work
        // posted from other threads reaches the looper, and it gives up after 10 s.
        promise.then { result = Result.success(it) }.otherwise { result = Result.failure(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        return result ?: throw AssertionError("promise still pending")
    }

    /**
     * Runs every task queued on the main looper that is due at the current shadow time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The views the SDK laid over the activity's content.
     */
    fun contentViews(host: Activity = activity) =
        host.findViewById<ViewGroup>(android.R.id.content).let { content -> (0 until content.childCount).map(content::getChildAt) }

    /**
     * Uses the same 10 s polling as await. The condition is checked once more after the loop, so a
     * success that comes at the deadline still counts.
     */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        if (!condition()) throw AssertionError("condition not met")
    }

    fun initialize(vararg config: Pair<String, JsonElement>) {
        // Entries given here replace keys of the same name in the server config. They stay for the
        // rest of the test, so a later initialize still sees them.
        server.config = JsonObject(server.config + config)
        await(NovaKit.initialize(app, false)).getOrThrow()
    }

    fun login() = await(NovaKit.login(activity)).getOrThrow()

    /**
     * The dialog on top, once one shows.
     */
    fun dialog(): AlertDialog {
        // Waits until an AlertDialog is showing, because the SDK may open it from a posted task.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    fun click(button: Int) {
        // The idle after the click lets the dialog's handlers run before the caller checks
        // results.
        dialog().getButton(button).performClick()
        idle()
    }

    fun fillEmail(email: String, password: String) = dialog().apply {
        // The fields are found by their view tags, email and password.
        window!!.decorView.findViewWithTag<EditText>("email").setText(email)
        window!!.decorView.findViewWithTag<EditText>("password").setText(password)
        click(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Returns the HTTP status code. The body is sent as UTF-8 bytes.
     */
    fun post(path: String, body: String): Int = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        responseCode
    }

    val firebaseEvents get() = FirebaseAnalytics.getInstance(app).loggedEvents.map { it.first }

    private fun resetSdk() {
        // NovaKit keeps this state in static fields of NovaApplication, so they are reset here by
        // reflection.
        for ((name, value) in listOf("application" to null, "startedCount" to 0, "isEnterBack" to false)) {
            NovaApplication::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        AdapterUtil.sdkCore = null
        SdkContext.remoteGameConfig = null
        SdkContext.gameRole = null
        SdkContext.currentPlayer = null
        LoginHistoryCache.histories = emptyArray()
        // The flags and manager caches of both mediations are cleared, so each test initializes
        // and loads again.
        listOf(Admob.isInitialized, AppLovinMax.isInitialized, AppLovinMax.isPreLoadRewardedAd, AppLovinMax.isPreLoadAppOpenAd,
            AppLovinMax.isPreLoadInterstitialAd).forEach { it.set(false) }
        listOf(Admob.rewardedManager, Admob.appOpenManager, Admob.interstitialManager, Admob.bannerManager, AppLovinMax.rewardedManagers,
            AppLovinMax.appOpenManagers, AppLovinMax.interstitialManagers, AppLovinMax.bannerManagers).forEach { it.clear() }
        FirebaseAnalytics.loggedEvents.clear()
        AppEventsLogger.loggedEvents.clear()
        // The stub store goes back to answering unpaid, with an empty catalog.
        BillingClient.pays = false
        BillingClient.catalog.clear()
    }
}
