/*
 * Implements the core's EngineInterface on Android. Storage is split into three PreferencesStorage
 * files and one MemoryStorage; HTTP and package settings come from helper classes, and billing and
 * the Facebook logger are created lazily. Analytics calls fan out to Firebase, Facebook, TikTok,
 * Adjust and TD. Prompts and pages go through DialogUtil or the activity ActivityUtil records, and
 * ad show and hide calls are routed by AdParams.mediation to Admob or AppLovinMax.
 */
package com.ralledor.sdk.common.bridge

import android.app.AlertDialog
import android.app.Dialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import android.widget.Toast
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent
import com.facebook.appevents.AppEventsLogger
import com.ralledor.core.EngineInterface
import com.ralledor.core.SdkContext
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.Deregister
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RegionalAgent
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.entities.TipsInfo
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.DnsClientEngine
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.TimerEngine
import com.ralledor.core.utils.ToolFunctionInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.ads.admob.Admob
import com.ralledor.sdk.ads.max.AppLovinMax
import com.ralledor.sdk.billing.PlayBillingHandler
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.firebase.FirebaseSdkService
import com.ralledor.sdk.track.TDSdkManager
import com.tiktok.TikTokBusinessSdk
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Currency

/**
 * The core's way to the device: storage, HTTP, dialogs, analytics, ad mediation and payment.
 */
class AndroidEngine(private val application: Application) : EngineInterface {
    /**
     * Each store gets its own file name, so player data, payment orders and event logs never share
     * keys.
     */
    private val persistentStorage = PreferencesStorage(application, "nova_sdk")
    private val sessionStorage = MemoryStorage()
    private val paymentOrderStorage = PreferencesStorage(application, "nova_sdk_orders")
    private val eventLogStorage = PreferencesStorage(application, "nova_sdk_events")
    private val packageSettings = PackageSettings(application)
    /**
     * The HTTP engine is built from the same package settings this engine exposes.
     */
    private val httpEngine = HttpEngine(packageSettings)
    /**
     * Lazy, so the billing client is only created when the core first asks for the payment
     * handler.
     */
    private val billing by lazy { PlayBillingHandler(application) }
    private val facebookLogger by lazy { AppEventsLogger.newLogger(application) }
    private val toolFunctions = object : ToolFunctionInterface {
        // The text is encoded as UTF-8 bytes, and NO_WRAP keeps the output on one line.
        override fun encodeBase64(content: String): String = Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Starts each mediation whose weight is above 0, with the ad units kept from the last config.
     */
    override fun initAdMediation(): PromiseInterface<Unit> {
        // Without a remote config, neither mediation starts.
        val weights = SdkContext.remoteGameConfig?.adMediationRandom
        val isDebug = AdapterUtil.sdkCore?.isDebug == true
        val tokens = ThirdPartyTokens.cached()
        // A mediation with weight 0 or no weight is skipped, and the weight itself is passed to
        // init.
        weights?.getWeight(AdMediation.ADMOB)?.takeIf { it > 0 }?.let { Admob.init(application, isDebug, it, tokens) }
        weights?.getWeight(AdMediation.APPLOVIN_MAX)?.takeIf { it > 0 }?.let { AppLovinMax.init(application, isDebug, it, tokens) }
        // Resolves at once, whether or not the mediations have finished starting.
        return Promise.resolvedPromise(Unit)
    }

    override fun firebaseLogEvent(name: String, params: Map<String, Any>) = FirebaseSdkService.logEvent(name, params)

    override fun firebaseLogRevenue(price: Double, currency: String, orderId: String) = FirebaseSdkService.logRevenue(price, currency, orderId)

    override fun facebookLogEvent(name: String, params: Map<String, Any>) = facebookLogger.logEvent(name, bundle(params))

    override fun facebookLogRevenue(price: Double, currency: String, orderId: String) =
        facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), bundle(mapOf("fb_order_id" to orderId)))

    override fun facebookLogAdRevenue(price: Double, currency: String) =
        facebookLogger.logEvent("AdImpression", bundle(mapOf("_valueToSum" to price, "fb_currency" to currency)))

    override fun tiktokLogEvent(name: String, params: Map<String, Any>) = TikTokBusinessSdk.trackEvent(name, JSONObject(params))

    override fun tiktokLogRevenue(name: String, price: Double, currency: String, orderId: String) =
        TikTokBusinessSdk.trackEvent(name, JSONObject(mapOf("value" to price, "currency" to currency, "order_id" to orderId)))

    override fun tdLogEvent(name: String, params: Map<String, Any>) {
        // TD receives the params as a JSON object.
        TDSdkManager.track(name, JSONObject(params))
    }

    /**
     * The id is added under "#first_check_id", and a key of that name in params is replaced by it.
     */
    override fun trackFirstEvent(name: String, firstCheckId: String, params: Map<String, Any>) = tdLogEvent(name, params + ("#first_check_id" to firstCheckId))

    override fun trackLogin(params: Map<String, Any>) {
        // A missing playerId or platform key is sent as the text "null".
        TDSdkManager.login(params["playerId"].toString())
        // Firebase's user id and login event follow the TD login, and the login event takes the
        // platform value.
        FirebaseSdkService.setUserId()
        FirebaseSdkService.logLoginEvent(params["platform"].toString())
    }

    override fun trackUserSet(params: Map<String, Any>) {
        TDSdkManager.setUserSet(JSONObject(params))
    }

    /**
     * Flattens the role into TD user properties, with serverType sent by its enum name.
     */
    override fun trackUserSet(gameRole: GameRole) = trackUserSet(mapOf(
        "role_id" to gameRole.roleId, "role_name" to gameRole.roleName, "server_id" to gameRole.serverId,
        "server_name" to gameRole.serverName, "server_type" to gameRole.serverType.name, "level" to gameRole.level,
        "vip_level" to gameRole.vipLevel, "coins" to gameRole.coins,
    ))

    override fun trackUserSetOnce(params: Map<String, Any>) {
        TDSdkManager.setUserOnce(JSONObject(params))
    }

    override fun trackUserAdd(params: Map<String, Any>) {
        TDSdkManager.setUserAdd(JSONObject(params))
    }

    override fun showConfirmAgreementView() = DialogUtil.prompt(R.string.confirm_agreement, cancel = true)

    override fun showLoginView() = DialogUtil.showLoginView()

    override fun showConnectNoticeView() = DialogUtil.prompt(R.string.connect_notice)

    /**
     * Uses the application context, so the toast needs no activity.
     */
    override fun promptNetworkError() = Toast.makeText(application, R.string.network_error, Toast.LENGTH_SHORT).show()

    override fun promptPlayerTokenExpired() = DialogUtil.prompt(R.string.token_expired)

    override fun promptPlayerBlock(expToken: String) = DialogUtil.prompt(R.string.blocked)

    override fun promptDeviceBlock(expToken: String) = DialogUtil.prompt(R.string.blocked)

    override fun promptIPBlock(expToken: String) = DialogUtil.prompt(R.string.blocked)

    override fun promptRealName(credentials: RealNameCredentials, type: RegionalAgent, contentUrl: String) =
        DialogUtil.prompt(R.string.real_name_notice).then { promptTp(contentUrl, BrowserType.EXTERNAL) }

    /**
     * Resolves 1 when the player allows, 0 when not.
     */
    override fun showDMAView(): PromiseInterface<Int> {
        val out = Promise<Int>()
        AlertDialog.Builder(ActivityUtil.currentActivity)
            .setMessage(R.string.dma_consent)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> out.resolve(1) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> out.resolve(0) }
            .show()
        return out
    }

    /**
     * Opens a page: in the app's browser view, or in the device's browser.
     */
    override fun promptTp(content: String, type: BrowserType) {
        val activity = ActivityUtil.currentActivity
        if (type == BrowserType.INTERNAL) {
            // Internal pages load in a fullscreen, title-less dialog that holds a WebView on the
            // current activity.
            Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen).apply {
                setContentView(WebView(activity).apply { loadUrl(content) })
                show()
            }
        } else {
            // External pages go to whatever app handles ACTION_VIEW for the URI.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
        }
    }

    override fun adjustLogAdRevenue(mediationName: String, price: Double, currency: String, networkName: String, networkPlacement: String, unitId: String, customerDataStr: String) =
        Adjust.trackAdRevenue(AdjustAdRevenue(mediationName).apply {
            setRevenue(price, currency)
            setAdRevenueNetwork(networkName)
            setAdRevenueUnit(unitId)
            setAdRevenuePlacement(networkPlacement)
        })

    override fun adjustLogRevenue(eventToken: String, price: Double, currency: String, orderId: String) =
        Adjust.trackEvent(AdjustEvent(eventToken).apply {
            setRevenue(price, currency)
            setOrderId(orderId)
        })

    override fun adjustLogEvent(eventToken: String, params: Map<String, Any>) =
        Adjust.trackEvent(AdjustEvent(eventToken).apply { params.forEach { (key, value) -> addCallbackParameter(key, value.toString()) } })

    override fun showLoginHistory(loginHistories: Array<LoginHistory>) = DialogUtil.showLoginHistory(loginHistories)

    override fun didShowAdCustomer(adParams: AdParams, customerData: String): PromiseInterface<AdResult> = when (adParams.mediation) {
        // A null Admob result is replaced by an AdResult built from the params.
        AdMediation.ADMOB -> Admob.showAd(adParams, customerData).then { it ?: AdResult(adParams) }
        AdMediation.APPLOVIN_MAX -> AppLovinMax.showAd(adParams, customerData)
        else -> Promise.rejectedPromise(AdErrorReason("MediationError", "No mediation for ${adParams.unitName}"))
    }

    override fun didHideAdCustomer(adParams: AdParams) = when (adParams.mediation) {
        AdMediation.ADMOB -> Admob.hideAd(adParams)
        AdMediation.APPLOVIN_MAX -> AppLovinMax.hideAd(adParams)
        else -> Unit
    }

    /**
     * Logs in as a guest at once.
     */
    override fun showQuickLoginView(): PromiseInterface<Player> = DialogUtil.loginWith(Platform.DEVICE, DeviceVerifiedCredentials())

    override fun promptFrozen(tipsInfo: TipsInfo) = DialogUtil.prompt(tipsInfo.message)

    /**
     * The advertising-id prompt belongs to iOS; there is nothing to ask here.
     */
    override fun promptIDFA(): PromiseInterface<Unit> = Promise.resolvedPromise(Unit)

    override fun promptAccountDeletion(deregister: Deregister) = DialogUtil.prompt(deregister.message)

    /**
     * A new memberless object on each call; TimerEngine declares nothing to implement.
     */
    override fun getTimer() = object : TimerEngine {}

    override fun getToolFunctions() = toolFunctions

    override fun getPersistentStorage() = persistentStorage

    override fun getSessionStorage() = sessionStorage

    override fun getPackageSettings() = packageSettings

    override fun getPaymentHandler() = billing

    override fun getPaymentOrderStorage() = paymentOrderStorage

    override fun getHttpEngine() = httpEngine

    override fun getEventLogStorage() = eventLogStorage

    /**
     * Likewise a new memberless object, since DnsClientEngine declares no members.
     */
    override fun getDnsClient() = object : DnsClientEngine {}

    /**
     * Reads the background flag that NovaApplication keeps.
     */
    override fun isEnterBack() = NovaApplication.isEnterBack

    /**
     * Typed puts keep ints, longs, doubles and booleans native. Anything else is stored as its
     * toString, so a Float 2.5f arrives as the string "2.5".
     */
    private fun bundle(params: Map<String, Any>) = Bundle().apply {
        params.forEach { (key, value) ->
            when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Double -> putDouble(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }
    }
}
