/*
 * Holds the SDK's global state and is the game's entry point. init wires the Android engine into
 * SdkContext, creates the SdkCore, starts TD and Firebase, and once the remote config arrives
 * stores its limit and tokens and starts ad mediation. Later calls go through withCore, which
 * rejects instead of throwing while no core exists, and the page openers read their URLs from the
 * remote config. init must run first, since application and most calls depend on it.
 */
package com.ralledor.sdk.common.bridge

import android.app.Activity
import android.app.Application
import android.graphics.Point
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.ralledor.core.BackgroundEvents
import com.ralledor.core.Clock
import com.ralledor.core.SdkContext
import com.ralledor.core.SdkCore
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.SharingData
import com.ralledor.core.globals.Language
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.billing.PamentCallActivity
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.firebase.FirebaseSdkService
import com.ralledor.sdk.track.TDSdkManager

/**
 * Joins NovaKit to the core: starts it and runs the game's calls through it.
 */
object AdapterUtil {
    var currentLanguage = Language.ENGLISH

    @JvmField
    var sdkCore: SdkCore? = null

    fun getSdkCore() = sdkCore

    val sharingData = SharingData()
    val backgroundEvents = BackgroundEvents()

    /**
     * Null until init has created a core.
     */
    val trackingKit: TrackingKit?
        get() = sdkCore?.let { SdkContext.analytics }

    val remoteConfig: RemoteGameConfig?
        get() = SdkContext.remoteGameConfig

    val application: Application
        get() = NovaApplication.application!!

    val currentActivity: Activity
        get() = ActivityUtil.currentActivity

    private var ageLimitBadge: ImageView? = null

    fun isInitApplication() = NovaApplication.application != null

    fun isSdkCoreInit() = sdkCore != null

    /**
     * Starts the core on the Android engine, keeps the first start time, loads the remote config,
     * then starts the ad mediations and analytics.
     */
    fun init(application: Application, isDebug: Boolean, language: Language): PromiseInterface<Unit> {
        currentLanguage = language
        NovaApplication.onCreate(application)
        val engine = AndroidEngine(application)
        // The engine goes into SdkContext before the core is built and before localStorage is
        // read.
        SdkContext.engine = engine
        val core = SdkCore(engine, isDebug)
        sdkCore = core
        val storage = SdkContext.localStorage
        // Written only on the first run, so the first-init time survives later starts.
        if (storage.getString("firstInitTime").isEmpty()) {
            storage.setString("firstInitTime", Clock.now().toString())
        }
        val settings = engine.getPackageSettings()
        TDSdkManager.init(application, settings.getString("nova.tdAppId"), settings.getString("nova.tdServerUrl"))
        FirebaseSdkService.getFirebaseAnalytics()
        FirebaseSdkService.getPushToken()
        FirebaseSdkService.getAdIDbyCoroutine(application)
        // If the config fetch fails, the returned promise rejects and ad mediation is not started.
        // The limit and tokens are stored before initAdMediation, which reads the cached tokens.
        return core.fetchRemoteGameConfig().then { config ->
            storage.setString("appOpenAdLimitTimes", config.appOpenAdLimitTimes.toString())
            config.thirdPartyTokens.save()
            engine.initAdMediation()
            Unit
        }
    }

    private fun <T> withCore(call: (SdkCore) -> PromiseInterface<T>): PromiseInterface<T> =
        sdkCore?.let(call) ?: Promise.rejectedPromise(Throwable("Sdk Core is null"))

    fun login(activity: Activity): PromiseInterface<GamePlayer> {
        // Recorded first, because the engine's prompts and pages use ActivityUtil.currentActivity.
        ActivityUtil.currentActivity = activity
        return withCore { it.login() }.then { it.reveal }
    }

    fun switchAccount(): PromiseInterface<GamePlayer> = withCore { it.switchAccount() }.then { it.reveal }

    fun startRealNameVerification(credentials: RealNameCredentials) = withCore { it.startRealNameVerification(credentials) }

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<ProductInfo>> = withCore { it.fetchProductCatalog(productIds) }

    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> =
        PamentCallActivity.startSelf(currentActivity, productId, extensionParam)

    private fun openPage(url: String, type: BrowserType) {
        if (url.isNotEmpty()) SdkContext.engine.promptTp(url, type)
    }

    /**
     * Opens the config's page of that name for the current player.
     */
    fun openPlayerPage(name: String) {
        val url = remoteConfig?.url(name) ?: ""
        // An empty URL stays empty, and openPage then does nothing. Otherwise the player id is
        // appended as a query, so a config URL U opens as U?playerId=<current id>.
        openPage(if (url.isEmpty()) url else "$url?playerId=${SdkContext.getCurrentPlayerId()}", BrowserType.INTERNAL)
    }

    fun showUserCenter(activity: Activity) {
        ActivityUtil.currentActivity = activity
        openPlayerPage("userCenter")
    }

    fun showAgreement(type: AgreementType) = openPage(remoteConfig?.agreementUrl(type) ?: "", BrowserType.INTERNAL)

    fun showOfficialWebsite() = openPage(remoteConfig?.url("official") ?: "", BrowserType.EXTERNAL)

    fun showOfficialRecharge() = openPage(remoteConfig?.url("officialRecharge") ?: "", BrowserType.EXTERNAL)

    /**
     * Shows the age-limit badge over the current activity at the point, or removes it.
     */
    fun ageLimitView(isClose: Boolean, point: Point) {
        // The old badge is always removed first, so repeated calls never stack badges.
        ageLimitBadge?.let { (it.parent as? ViewGroup)?.removeView(it) }
        ageLimitBadge = null
        if (isClose) return
        val activity = currentActivity
        ageLimitBadge = ImageView(activity).apply {
            setImageResource(R.drawable.age_limit_badge)
            // -2 is WRAP_CONTENT, and the margins place the badge at point within the activity's
            // content view.
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply { leftMargin = point.x; topMargin = point.y }
            activity.findViewById<ViewGroup>(android.R.id.content).addView(this)
        }
    }
}
