/*
 * Exposes one singleton entry point for a game client to initialize the SDK, log in, manage
 * accounts and role info, show ads, buy products, share, request permissions and send tracking
 * data. It keeps no state of its own: each call forwards to AdapterUtil, its nullable sdkCore, or
 * a dedicated manager such as ShareKit, PermissionActivity, SobotSdkManager or TDSdkManager. Calls
 * routed through sdkCore?. do nothing when the core is null. The ad path is the exception: showAd
 * turns a null core into a rejected promise whose message asks for the SDK to be initialized
 * first. Most results come back as PromiseInterface values.
 */
package com.ralledor.sdk

import android.app.Activity
import android.app.Application
import android.graphics.Point
import com.google.gson.Gson
import com.ralledor.core.BackgroundEvents
import com.ralledor.core.entities.AdBannerParams
import com.ralledor.core.entities.AdBannerPosition
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.ShareContent
import com.ralledor.core.entities.ShareResult
import com.ralledor.core.entities.SharingData
import com.ralledor.core.globals.Language
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.permission.PermissionActivity
import com.ralledor.sdk.share.ShareKit
import com.ralledor.sdk.sobot.SobotSdkManager
import com.ralledor.sdk.track.TDSdkManager
import org.json.JSONObject

/**
 * Every property below reads through to AdapterUtil on each access, so values set elsewhere in
 * AdapterUtil are seen here at once.
 */
object NovaKit {

    var currentLanguage: Language
        get() = AdapterUtil.currentLanguage
        set(value) {
            // The setter writes straight into AdapterUtil, so the language passed to initialize
            // and this property share one value.
            AdapterUtil.currentLanguage = value
        }

    /**
     * Null when sdkCore is null or when the core has no current player.
     */
    val currentPlayer: GamePlayer?
        get() = AdapterUtil.sdkCore?.currentPlayer?.reveal

    val sharingData: SharingData
        get() = AdapterUtil.sharingData

    val backgroundEvents: BackgroundEvents
        get() = AdapterUtil.backgroundEvents

    val trackingKit: TrackingKit?
        get() = AdapterUtil.trackingKit

    /**
     * Initializes the Nova SDK.
     */
    fun initialize(application: Application, isDebug: Boolean, language: Language = Language.ENGLISH): PromiseInterface<Unit> {
        // The language defaults to ENGLISH. The promise returned is whatever AdapterUtil.init
        // produces.
        return AdapterUtil.init(application, isDebug, language)
    }

    fun setDebug(isDebug: Boolean) {
        // Does nothing when sdkCore is null, so nothing reports that the flag was not applied.
        AdapterUtil.sdkCore?.setDebug(isDebug)
    }

    fun onApplicationCreate(application: Application) {
        NovaApplication.onCreate(application)
    }

    fun login(activity: Activity): PromiseInterface<GamePlayer> {
        // The wait dialog is shown before login starts. The call may give back null, hence the
        // safe call when cancelling it.
        val dialog = ActivityUtil.createAndShowWaitDialog(activity)
        val promise = AdapterUtil.login(activity)
        // The dialog is cancelled through eventually on the same promise that is returned, so the
        // caller still receives the login result unchanged.
        promise.eventually {
            dialog?.cancel()
        }
        return promise
    }

    fun switchAccount(): PromiseInterface<GamePlayer> {
        return AdapterUtil.switchAccount()
    }

    fun deregisterAccount() {
        // Returns nothing; any outcome of the deletion flow is handled inside the dialog.
        DialogUtil.showAccountDeletionDialog()
    }

    fun connectAccount(activity: Activity, platform: ConnectPlatform): PromiseInterface<GamePlayer> {
        return BindFragmentActivity.bind(activity, platform)
    }

    fun setRoleInfo(
        roleID: String,
        roleName: String,
        serverID: String,
        serverName: String,
        serverType: ServerType,
        level: Int,
        vipLevel: Int,
        coins: Int,
        isFirstLogin: Boolean) {
        // The arguments are passed through in the same order. The call is a silent no-op when
        // sdkCore is null.
        AdapterUtil.sdkCore?.setGameRole(
            roleID,
            roleName,
            serverID,
            serverName,
            serverType,
            level,
            vipLevel,
            coins,
            isFirstLogin)
    }

    @Deprecated("Use setRoleInfo instead, please", ReplaceWith("setRoleInfo"))
    fun setGameRole(
        roleID: String,
        roleName: String,
        serverID: String,
        serverName: String,
        serverType: ServerType,
        level: Int,
        vipLevel: Int,
        coins: Int,
        isFirstLogin: Boolean) {
        // Kept only as a deprecated alias; it behaves exactly like setRoleInfo.
        setRoleInfo(
            roleID,
            roleName,
            serverID,
            serverName,
            serverType,
            level,
            vipLevel,
            coins,
            isFirstLogin)
    }

    fun showUserCenter(activity: Activity) {
        AdapterUtil.showUserCenter(activity)
    }

    fun showCustomerService() {
        val remoteConfig = AdapterUtil.remoteConfig
        // Comparing with true covers both a null remoteConfig and a false flag. In those cases the
        // chat is not opened and the caller gets no signal.
        if (remoteConfig?.supportAllowed == true) {
            SobotSdkManager.openChat()
        }
    }

    fun showAgreement(type: AgreementType) {
        AdapterUtil.showAgreement(type)
    }

    fun openAgeLimitView(activity: Activity, initialPoint: Point = Point(0, 0)) {
        // The boolean is false here and true in closeAgeLimitView. initialPoint defaults to the
        // origin.
        AdapterUtil.ageLimitView(false, initialPoint)
    }

    fun closeAgeLimitView(activity: Activity) {
        // Closing always passes the origin point.
        AdapterUtil.ageLimitView(true, Point(0, 0))
    }

    fun showOfficialRecharge() {
        AdapterUtil.showOfficialRecharge()
    }

    fun showOfficial() {
        AdapterUtil.showOfficialWebsite()
    }

    fun showRewardedAd(
        adUnitName: String,
        placement: String,
        extensionParam: String
    ): PromiseInterface<AdResult> {
        // Rewarded ads are the only kind that forward a caller-supplied extensionParam. The
        // interstitial, app-open and banner variants pass an empty string.
        val adParams = AdParams(
            adUnitName = adUnitName,
            adType = AdType.REWARDED,
            placement = placement
        )
        return showAd(adParams, extensionParam)
    }

    fun showInterstitialAd(
        adUnitName: String = "interstitial",
        placement: String
    ): PromiseInterface<AdResult> {
        val adParams = AdParams(
            adUnitName = adUnitName,
            adType = AdType.INTERSTITIAL,
            placement = placement
        )
        return showAd(adParams, "")
    }

    fun showAppOpenAd(
        adUnitName: String = "appopen",
        placement: String
    ): PromiseInterface<AdResult> {
        val adParams = AdParams(
            adUnitName = adUnitName,
            adType = AdType.APPOPEN,
            placement = placement
        )
        return showAd(adParams, "")
    }

    fun showBannerAd(
        adUnitName: String = "banner",
        placement: String,
        position: AdBannerPosition,
        height: Int
    ): PromiseInterface<AdResult> {
        // The arguments are positional. The fourth slot is filled with an empty string, followed
        // by the position and height given for the banner.
        val adParams = AdBannerParams(
            adUnitName,
            AdType.BANNER,
            placement,
            "",
            position,
            height
        )
        return showAd(adParams, "")
    }

    fun hideBannerAd(
        adUnitName: String = "banner",
        placement: String
    ) {
        // Unlike the show methods, hiding returns no promise and silently does nothing when
        // sdkCore is null.
        AdapterUtil.sdkCore?.hideAdCustomer(adUnitName, AdType.BANNER, placement)
    }

    private fun showAd(adParams: AdParams, extensionParam: String) : PromiseInterface<AdResult> {
        // A null core becomes a rejected promise with reason code SdkNotInitialized, so ad callers
        // always get a settled result instead of the silent no-op used elsewhere.
        return AdapterUtil.sdkCore?.showAdCustomer(adParams, extensionParam)
            ?: Promise.rejectedPromise(AdErrorReason("SdkNotInitialized", " Please initialize the SDK first."))
    }

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<ProductInfo>> {
        return AdapterUtil.fetchProductCatalog(productIds)
    }

    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
        // A null extensionParam is forwarded as is.
        return AdapterUtil.purchase(productId, extensionParam)
    }

    fun share(activity: Activity, shareContent: ShareContent): PromiseInterface<ShareResult> {
        return ShareKit.share(activity, shareContent)
    }

    @Deprecated("Use share(activity: Activity, shareContent: ShareContent) instead, please", ReplaceWith("share(activity, shareContent)"))
    fun share(activity: Activity, shareContents: Array<ShareContent>): PromiseInterface<Unit> {
        // An empty array is rejected here before ShareKit is reached.
        if (shareContents.isEmpty())
            return Promise.rejectedPromise(Throwable("shareContents cannot be empty"))
        return ShareKit.share(activity, shareContents)
    }

    fun startRealNameVerification(credentials: RealNameCredentials): PromiseInterface<Unit> {
        return AdapterUtil.startRealNameVerification(credentials)
    }

    fun requestPermission(
        activity: Activity,
        permission: Array<String>,
        isGuide: Boolean = true,
        content: Array<String> = emptyArray()
    ): PromiseInterface<Unit> {
        // The argument order differs from this method's own signature: content comes before
        // isGuide.
        return PermissionActivity.startSelf(activity, permission, content, isGuide)
    }

    fun logEvent(eventName: String, parameters: Map<String, Any>?, consumer: Int) {
        // Nothing is logged when trackingKit is null.
        AdapterUtil.trackingKit?.logEvent(eventName, parameters, consumer)
    }

    fun userSet(params: Map<String, Any>) { // 这里的 params 是一个 Map 对象
        // An empty map returns early, so TDSdkManager is never called with an empty object.
        if (params.isEmpty()) {
            return
        }
        try {
            // 将 Map 转换为 JSON 字符串
            val json = Gson().toJson(params)
            // The map goes through Gson and is then parsed again into a JSONObject, so values must
            // survive that round trip. For example, mapOf("level" to 3) becomes {"level":3}.
            val jsonObject = JSONObject(json) // 将 JSON 字符串解析为 JSONObject
            TDSdkManager.setUserSet(jsonObject) // 将 JSONObject 参数存入 userset
        } catch (e: Exception) {
            // Serialization or parsing failures are printed and swallowed, so the caller never
            // sees an error.
            e.printStackTrace()
        }
    }

    fun userSetOnce(params: Map<String, Any>) { // 这里的 params 是一个 Map 对象

        // Mirrors userSet, including the early return on an empty map and the swallowed
        // exceptions. The only difference is that values are sent through setUserOnce.
        if (params.isEmpty()) {
            return
        }

        try {
            // 将 Map 转换为 JSON 字符串
            val json = Gson().toJson(params)
            val jsonObject = JSONObject(json) // 将 JSON 字符串解析为 JSONObject

            TDSdkManager.setUserOnce(jsonObject) // 将 JSONObject 参数存入 useronce
        } catch (e: Exception) {
            // As in userSet, a failure is printed and then ignored.
            e.printStackTrace()
        }
    }
}
