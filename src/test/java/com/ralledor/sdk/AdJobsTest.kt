package com.ralledor.sdk

import android.app.Activity
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.ralledor.core.AdShowHandler
import com.ralledor.core.Clock
import com.ralledor.core.SdkContext
import com.ralledor.core.entities.AdBannerPosition
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ServerType
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.ads.admob.Admob
import com.ralledor.sdk.ads.admob.InterstitialAdManager
import com.ralledor.sdk.ads.admob.RewardedAdManager
import com.ralledor.sdk.ads.max.AppLovinMax
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class AdJobsTest : SdkTest() {
    /**
     * Gives the error code of a failed promise. It gives null when the promise succeeded or failed
     * with an error that is not an AdErrorReason.
     */
    private fun code(promise: PromiseInterface<*>) = (await(promise).exceptionOrNull() as? AdErrorReason)?.code

    /**
     * The weights pick the platform: the defaults put all the weight on admob, and admob = 0, max
     * = 1 sends ads through AppLovin MAX. With role = false, setRoleInfo is skipped, so the
     * rewarded path finds no role.
     */
    private fun start(admob: Int = 1, max: Int = 0, role: Boolean = true) {
        val platforms = server.config["adPlatforms"]!!.jsonObject
        // Copies the platform's existing config object and adds or replaces only its weighted key,
        // so the platform's other settings from the server config stay.
        fun weighted(name: String, weight: Int) = name to JsonObject(platforms[name]!!.jsonObject + ("weighted" to JsonPrimitive(weight)))
        initialize("adPlatforms" to JsonObject(mapOf(weighted("admob", admob), weighted("applovin_max", max))))
        login()
        if (role) NovaKit.setRoleInfo("r1", "Hero", "s1", "One", ServerType.NORMAL, 3, 1, 10, false)
        // Either mediation flag is enough to go on. The five extra idle passes give posted
        // initialization and load work time to run before a test shows an ad.
        waitFor { Admob.isInitialized.get() || AppLovinMax.isInitialized.get() }
        repeat(5) { idle() }
    }

    /**
     * customerData is Base64-encoded JSON, decoded here with flag 0 (Base64.DEFAULT). Its
     * extension field carries the third argument given to showRewardedAd, for example chest-7.
     */
    private fun extensionOf(result: AdResult) =
        Json.parseToJsonElement(String(Base64.decode(result.params.customerData, 0))).jsonObject["extension"]!!.jsonPrimitive.content

    @Test
    fun rewardedAdPaysThroughAdmobWithTheExtension() {
        start()
        val result = await(NovaKit.showRewardedAd("rewarded", "shop", "chest-7")).getOrThrow()
        assertEquals("admob-rewarded-1" to "chest-7", result.params.unitId to extensionOf(result))
    }

    @Test
    fun rewardedAdPaysThroughAppLovinMax() {
        start(admob = 0, max = 1)
        val result = await(NovaKit.showRewardedAd("rewarded", "shop", "chest-8")).getOrThrow()
        assertEquals("max-rewarded-1" to "chest-8", result.params.unitId to extensionOf(result))
    }

    @Test
    fun rewardedAdNeedsARole() {
        start(role = false)
        assertEquals("NeedMoreInfo", code(NovaKit.showRewardedAd("rewarded", "shop", "")))
    }

    @Test
    fun interstitialResultComesAfterCloseAndNeedsInitialize() {
        // Before start nothing is initialized, so the show is refused with SdkNotInitialized
        // instead of staying pending.
        assertEquals("SdkNotInitialized", code(NovaKit.showInterstitialAd(placement = "level-end")))
        start()
        assertEquals("admob-interstitial-1", await(NovaKit.showInterstitialAd(placement = "level-end")).getOrThrow().params.unitId)
    }

    @Test
    fun appOpenIsRefusedBeforeTheLimit() {
        start()
        // Right after the first start, no more than 3600 seconds have passed since firstInitTime,
        // which customerDataRules shows is the app-open limit, so the show is refused with
        // LimitAccess.
        assertEquals("LimitAccess", code(NovaKit.showAppOpenAd(placement = "launch")))
    }

    @Test
    fun appOpenShowsOnceTheLimitHasPassed() {
        // Storing firstInitTime as 1 before start puts the first init far in the past, so the
        // limit has long passed. commit writes the value synchronously before the SDK can read it.
        app.getSharedPreferences("nova_sdk", 0).edit().putString("firstInitTime", "1").commit()
        start()
        assertEquals("admob-appopen-1", await(NovaKit.showAppOpenAd(placement = "launch")).getOrThrow().params.unitId)
    }

    /**
     * single fails the test unless exactly one AdView or MaxAdView lies over the activity's
     * content.
     */
    private fun bannerIn(host: Activity) = contentViews(host).single { it is AdView || it is MaxAdView }

    private fun gravityOf(banner: View) = (banner.layoutParams as FrameLayout.LayoutParams).gravity

    @Test
    fun bannerShowsAtThePositionThenHidesAndMoves() {
        start()
        val shown = await(NovaKit.showBannerAd(placement = "menu", position = AdBannerPosition.TOP, height = 0))
        assertEquals("admob-banner-1", shown.getOrThrow().params.unitId)
        val banner = bannerIn(activity)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, gravityOf(banner))
        NovaKit.hideBannerAd(placement = "menu")
        // Hiding leaves the view attached and only sets it GONE. The next show must again leave
        // exactly one banner view in the content, this time at the bottom.
        assertEquals(View.GONE, banner.visibility)
        assertTrue(await(NovaKit.showBannerAd(placement = "menu", position = AdBannerPosition.BOTTOM, height = 0)).isSuccess)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, gravityOf(bannerIn(activity)))
    }

    /**
     * A banner shown again on a new activity is built there, and the old view is destroyed.
     */
    private fun bannerMovesToANewActivity(admob: Int, max: Int, listenerOf: (View) -> Any?) {
        start(admob, max)
        assertTrue(await(NovaKit.showBannerAd(placement = "menu", position = AdBannerPosition.TOP, height = 0)).isSuccess)
        val old = bannerIn(activity)
        // Building and setting up a second activity makes it the resumed one, and the second show
        // is expected to build the banner there.
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(await(NovaKit.showBannerAd(placement = "menu", position = AdBannerPosition.TOP, height = 0)).isSuccess)
        assertTrue(bannerIn(next) !== old)
        // The old view counts as destroyed when its listener reads back as null.
        assertNull(listenerOf(old))
    }

    @Test
    fun anAdmobBannerMovedToANewActivityIsDestroyed() = bannerMovesToANewActivity(1, 0) { (it as AdView).adListener }

    @Test
    fun aMaxBannerMovedToANewActivityIsDestroyed() = bannerMovesToANewActivity(0, 1) {
        // The listener is read through its declared field by reflection, after the field is made
        // accessible.
        MaxAdView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(it)
    }

    @Test
    fun mediationRefusesBeforeInitAndASecondShowWhileOneIsOnScreen() {
        val params = AdParams("rewarded", AdType.REWARDED, "shop").apply { unitId = "admob-rewarded-1" }
        // Called directly before start, both mediation objects apply their own guard and refuse
        // with MediationNotInitialized.
        assertEquals("MediationNotInitialized", code(Admob.showAd(params, "")))
        assertEquals("MediationNotInitialized", code(AppLovinMax.showAd(params, "")))
        start()
        val first = Admob.showAd(params, "")
        // The second show is made before the first settles, so it is refused with ADShowing while
        // the first still succeeds.
        val second = Admob.showAd(params, "")
        assertEquals(AdErrorType.ADShowing.name, code(second))
        assertTrue(await(first).isSuccess)
    }

    @Test
    fun anAdOlderThanItsTtlIsNotShown() {
        start()
        // A fresh manager whose ad lives 1000 ms. Moving the shadow clock 2000 ms past the load
        // makes the cached ad stale, so show reports ADNotReady instead of showing it.
        val manager = RewardedAdManager(app, "admob-rewarded-2", adTtlMs = 1_000)
        manager.ensureLoaded()
        repeat(3) { idle() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        var error: AdErrorType? = null
        manager.show(activity, AdParams("r", AdType.REWARDED, "shop"), "") { _, type, _ -> error = type }
        idle()
        assertEquals(AdErrorType.ADNotReady, error)
    }

    @Test
    fun aLoadTwoCallersShareQueuesItsAdOnce() {
        start()
        val manager = InterstitialAdManager(app, "")
        // The first attempt fails on the empty unit id; the second call joins the load while it waits to retry.
        manager.ensureLoaded()
        manager.ensureLoaded()
        // The real unit id is set before the clock moves 30 s, so the pending retry loads with it.
        manager.unitId = "admob-interstitial-2"
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        repeat(3) { idle() }
        // Two shows run one after the other, each followed by looper passes, and both must report
        // NoError.
        val results = (1..2).map {
            var result: AdErrorType? = null
            manager.show(activity, AdParams("i", AdType.INTERSTITIAL, "level-end"), "") { _, type, _ -> result = type }
            repeat(3) { idle() }
            result
        }
        assertEquals(listOf(AdErrorType.NoError, AdErrorType.NoError), results)
    }

    /**
     * The same second on both sides of the call, so the limit is met exactly.
     */
    private fun appOpenCode(elapsed: Long): String? {
        // Retries whenever the clock ticks between the two reads, because then the handler may
        // have seen elapsed + 1 seconds instead of elapsed.
        while (true) {
            val now = Clock.now()
            SdkContext.localStorage.setString("firstInitTime", (now - elapsed).toString())
            val result = code(AdShowHandler.prepareAdCustomerData("", AdType.APPOPEN, "u"))
            if (Clock.now() == now) return result
        }
    }

    @Test
    fun customerDataRules() {
        initialize()
        // Worked limit: 10 and 3600 seconds since firstInitTime give LimitAccess, and 3601 gives
        // null, a success. App-open therefore needs more than 3600 seconds.
        assertEquals(listOf("LimitAccess", "LimitAccess", null), listOf(10L, 3600L, 3601L).map { appOpenCode(it) })
        // Only initialize has run, so these four types are refused with DontSupportAdType before
        // any player check.
        for (type in listOf(AdType.INTERSTITIAL_REWARDED, AdType.MREC, AdType.NATIVE, AdType.UNKNOWN)) {
            assertEquals("DontSupportAdType", code(AdShowHandler.prepareAdCustomerData("", type, "u")))
        }
        // Rewarded data needs a player, a role and a server id, checked in that order. Each step
        // supplies one of them, and the message moves on to the next.
        val missing = mutableListOf(await(AdShowHandler.prepareAdCustomerData("", AdType.REWARDED, "u")).exceptionOrNull()?.message)
        login()
        missing += await(AdShowHandler.prepareAdCustomerData("", AdType.REWARDED, "u")).exceptionOrNull()?.message
        NovaKit.setRoleInfo("r1", "Hero", "", "One", ServerType.NORMAL, 3, 1, 10, false)
        missing += await(AdShowHandler.prepareAdCustomerData("", AdType.REWARDED, "u")).exceptionOrNull()?.message
        assertEquals(listOf("player", "role", "server id").map { "Show AD failed for current $it is empty" }, missing)
        NovaKit.setRoleInfo("r1", "Hero", "s1", "One", ServerType.NORMAL, 3, 1, 10, false)
        assertTrue(await(AdShowHandler.prepareAdCustomerData("x", AdType.REWARDED, "u")).isSuccess)
    }
}
