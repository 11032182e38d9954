/*
 * Runs the AdMob mediation. `init` checks the weight, whether the SDK is present and the manifest
 * app ID, then on an IO coroutine starts MobileAds, registers per-unit managers, marks completion
 * and starts preloading. Four concurrent maps keyed by ad unit ID hold the managers; `init`,
 * `check`, the preload functions and `showAd` all share them. `check` either restarts `init` from
 * the remote weight or fills the maps from the SDK core's unit ID lists. `showAd` refuses until
 * `isInitialized` is true, then routes by ad type to a manager and turns its callback into a
 * promise.
 */
package com.ralledor.sdk.ads.admob

import android.app.Application
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.os.SystemClock

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus

import com.ralledor.core.entities.AdBannerParams
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.ads.MediationUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Admob : MediationUtils(AdMediation.ADMOB) {
    /**
     * Set only at the end of the init coroutine; `showAd` and every preload wait loop gate on it.
     */
    val isInitialized = AtomicBoolean(false)
    /**
     * Blocks a second init while the coroutine runs; set before launch and cleared right after
     * `isInitialized` is set.
     */
    val isInitializing = AtomicBoolean(false)
    // 测试设备的 ID。
    const val TEST_DEVICE_HASHED_ID = ""
    /**
     * Elapsed-realtime stamp used by both timing logs, so a later init overwrites it.
     */
    var initStartTime: Long = 0L

    // manager: concurrent maps, because init's IO coroutine fills and walks them while showAd runs on the main thread
    var rewardedManager: MutableMap<String, RewardedAdManager> = ConcurrentHashMap()
    var appOpenManager: MutableMap<String, AppOpenAdManager> = ConcurrentHashMap()
    var interstitialManager: MutableMap<String, InterstitialAdManager> = ConcurrentHashMap()
    var bannerManager: MutableMap<String, AdmobBannerAdManager> = ConcurrentHashMap()

    /**
     * Returns early, in this order, when an init is running, when already initialized (after
     * re-running `check`), when abs(weight) is below 1, when the MobileAds class is absent, or
     * when the manifest app ID is empty. For example, weight -2 passes because abs(-2) is 2, while
     * weight 0 stops here.
     */
    fun init(application: Application, isDebug: Boolean = false, weight: Int, token: ThirdPartyTokens? = null) {
        // `debug` and `application` are stored before any early return, so even a skipped init
        // updates what `check` and the manager factories read.
        this.debug = isDebug
        this.application = application
        if (isInitializing.get()) {
            printLog("Admob is initializing, please wait...")
            return
        }
        
        // 已经初始化完成
        if (isInitialized.get()) {
            printLog("Admob is already initialized.")
            // 重新再检查一下初始化状态
            check()
            return
        }

        if (abs(weight) < 1) {
            printLog("Admob weight is 0, skip initialization.")
            return
        }

        // Probing the class by name lets the app keep running when the Google Mobile Ads library
        // is not packaged.
        if (!ClazzUtil.checkClazz("com.google.android.gms.ads.MobileAds")) {
            printLog("Google Mobile Ads SDK is not found.")
            return
        }

        initStartTime = SystemClock.elapsedRealtime()
        val packageManager = application.packageManager
        // `GET_META_DATA` is needed for the meta-data bundle to be filled in.
        val applicationInfo = packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
        val metaData = applicationInfo.metaData
        // With no meta-data bundle at all, init returns silently and leaves `isInitializing`
        // unset.
        if (metaData != null) {
            val appId = metaData.getString("com.google.android.gms.ads.APPLICATION_ID", "")
            if (appId.isEmpty()) {
                printLog("[WARN] Admob APP_ID is empty.")
                return
            }

            // Marked before launching, so a call that arrives while the coroutine runs hits the
            // first guard.
            this.isInitializing.getAndSet(true)
            CoroutineScope(Dispatchers.IO).launch {

                if (isDebug) {
                    // Test device IDs are applied only in debug, before `initialize`, so later
                    // requests carry that configuration.
                    MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds(listOf(TEST_DEVICE_HASHED_ID)).build())
                }
                // The completion listener only logs. The lines after this call do not wait for it,
                // so `isInitialized` is set once the call returns, not when the listener fires.
                MobileAds.initialize(application) { status: InitializationStatus ->
                    val version = MobileAds.getVersion()
                    printLog("Google Mobile Ads SDK Version: $version, Admob init real spend time ${(SystemClock.elapsedRealtime() - initStartTime)}ms")
                    if (isDebug) {
                        val adapterStatusMap = status.adapterStatusMap
                        for ((adapterName, adapterStatus) in adapterStatusMap) {
                            printLog(
                                "Adapter Name: $adapterName, Status: ${adapterStatus.initializationState.name}, Description: ${adapterStatus.description}, Latency: ${adapterStatus.latency}"
                            )
                        }
                    }
                }

                // App-open managers are registered here only when a token is given; rewarded units
                // are registered either way, with the token possibly null.
                if (token != null) {
                    initAdUtils(applicationInfo, token, AdType.APPOPEN, "admobAppOpenUnitIds")
                }
                initAdUtils(applicationInfo, token, AdType.REWARDED, "admobRewardedUnitIds")

                // 标记初始化完成
                isInitialized.getAndSet(true)
                // `isInitialized` is set before `isInitializing` is cleared, so after a successful
                // start there is no moment when both read false.
                this@Admob.isInitializing.getAndSet(false)

                val spendTime = SystemClock.elapsedRealtime() - initStartTime
                printLog("Google Mobile Ads SDK init finish spend time ${spendTime}ms")
                // Running `check` now, with `isInitialized` true, adds managers from the SDK
                // core's unit lists, including interstitial and banner units, before preloading
                // starts.
                check()
                // 预加载广告
                preLoadAppOpenAd()
                preLoadRewardedAd()
                // 预加载插屏广告
                preLoadInterstitialAd()
            }
        }
    }

    /**
     * Unlike the other two preloads, this first asks `checkAppOpenIsPreload` and does nothing when
     * it returns false.
     */
    fun preLoadAppOpenAd() {
        if (!checkAppOpenIsPreload()) {
            return
        }
        printLog("$TAG -> Attempting to preload App Open Ad...")
        // A lambda lets the same work run at once or after the wait loop. It reads the map when it
        // runs, so managers added in the meantime are included.
        val preloadTask = {
            printLog("Preloading App Open Ad now... -> ${appOpenManager.keys}")
            appOpenManager.forEach { (_, manager) ->
                manager.ensureLoaded()
            }
        }

        if (!isInitialized.get()) {
            // Polls every 3000 ms on the main dispatcher. If called at 0 s with init done at 4.5
            // s, the checks at 0 s and 3 s fail and the task runs at about 6 s.
            CoroutineScope(Dispatchers.Main).launch {
                // 等待初始化完成后再预加载
                while (!isInitialized.get()) {
                    delay(3000)
                }
                preloadTask.invoke()
            }
        } else {
            preloadTask.invoke()
        }
    }

    /**
     * Same wait-or-run pattern as the app-open preload, with no gating check, over every rewarded
     * manager.
     */
    fun preLoadRewardedAd() {
        printLog("$TAG -> Attempting to preload Rewarded Ad...")

        val preloadTask = {
            rewardedManager.forEach { (unitId, manager) ->
                printLog(" Preloading Rewarded Ad for unit ID: ${unitId} -> hashCode:${manager.hashCode()}")
                manager.ensureLoaded()
            }
        }
        if (!isInitialized.get()) {
            CoroutineScope(Dispatchers.Main).launch {
                // 等待初始化完成后再预加载
                while (!isInitialized.get()) {
                    delay(3000)
                }
                preloadTask.invoke()
            }
        } else {
            preloadTask.invoke()
        }
    }

    /**
     * Same pattern again for interstitial managers, which are registered only through `check`.
     */
    fun preLoadInterstitialAd() {
        printLog("$TAG -> Attempting to preload interstitial Ad...")
        val preloadTask = {
            interstitialManager.forEach { (unitId, manager) ->
                printLog(" Preloading interstitial Ad for unit ID: ${unitId} -> hashCode:${manager.hashCode()}")
                manager.ensureLoaded()
            }
        }
        if (!isInitialized.get()) {
            CoroutineScope(Dispatchers.Main).launch {
                while (!isInitialized.get()) {
                    delay(3000)
                }
                preloadTask.invoke()
            }
            // Returns after scheduling the wait, so the task is not also run immediately.
            return
        }
        preloadTask.invoke()
    }

    /**
     * Takes unit IDs from `fetchUnitIds` and registers one manager per non-empty ID in the map for
     * `adType`. Types other than the four handled ones are only logged.
     */
    private fun initAdUtils(applicationInfo: PackageItemInfo, token: ThirdPartyTokens?, adType: AdType, unitIdKey: String) {
        val unitIds: List<String> = fetchUnitIds(applicationInfo, token, adType, unitIdKey)
        unitIds.forEach { adUnitId ->
            printLog(" Ad Unit ID: $adUnitId")
            if (adUnitId.isNotEmpty()) {
                when(adType) {
                    AdType.REWARDED -> {
                        getOrCreateSafe(rewardedManager, adUnitId) {
                            // `application!!` relies on `init` having stored the application
                            // before this coroutine runs.
                            RewardedAdManager(application!!, adUnitId)
                        }
                    }
                    AdType.APPOPEN -> {
                        getOrCreateSafe(appOpenManager, adUnitId) {
                            AppOpenAdManager(application!!, adUnitId)
                        }
                    }
                    AdType.INTERSTITIAL -> {
                        getOrCreateSafe(interstitialManager, adUnitId) {
                            InterstitialAdManager(application!!, adUnitId)
                        }
                    }
                    AdType.BANNER -> {
                        getOrCreateSafe(bannerManager, adUnitId) {
                            // Banner managers take no Application, unlike the other three kinds.
                            AdmobBannerAdManager(adUnitId)
                        }
                    }
                    else -> {
                        printLog("Ad type $adType is not supported for App Open Utils initialization.")
                    }
                }
            }
        }
    }

    /**
     * Works in two modes. Before initialization, it reads the debug flag and the ADMOB weight from
     * the SDK core's remote config and calls `init` without a token, so `init` then registers no
     * app-open units; a missing config gives weight 0 and nothing happens. After initialization,
     * it registers managers for every non-empty unit ID the SDK core lists for each of the four
     * types.
     */
    fun check() {
        if (!isInitialized.get()) {
            NovaApplication.application?.let { application ->
                val isDebug = AdapterUtil.getSdkCore()?.isDebug == true
                val weight = AdapterUtil.getSdkCore()?.remoteGameConfig?.adMediationRandom?.getWeight(AdMediation.ADMOB) ?: 0
                // A negative weight stops the restart here, while `init` itself would accept it
                // through abs.
                if (weight > 0) {
                    init(application, isDebug, weight)
                }
            }
            return
        }
        printLog("$TAG -> check() -> isInitialized: $isInitialized")
        if (!isInitialized.get()) {
            return
        }
        // Nothing is registered when no application has been stored.
        application?.let { application ->

            AdapterUtil.getSdkCore()?.getAllAdUnitIds(AdType.REWARDED, AdMediation.ADMOB)?.let { adUnitIds ->
                adUnitIds.forEach { adUnitId ->
                    printLog("$TAG -> check() -> check ${AdType.REWARDED} adUnitId: ${adUnitId}")
                    if (adUnitId.isNotEmpty()) {
                        getOrCreateSafe(rewardedManager, adUnitId) {
                            RewardedAdManager(application, adUnitId)
                        }
                    }
                }
            }

            AdapterUtil.getSdkCore()?.getAllAdUnitIds(AdType.APPOPEN, AdMediation.ADMOB)?.let { adUnitIds ->
                adUnitIds.forEach { adUnitId ->
                    printLog("$TAG -> check() -> check ${AdType.APPOPEN} adUnitId: ${adUnitId}")
                    if (adUnitId.isNotEmpty()) {
                        getOrCreateSafe(appOpenManager, adUnitId) {
                            AppOpenAdManager(application, adUnitId)
                        }
                    }
                }
            }

            AdapterUtil.getSdkCore()?.getAllAdUnitIds(AdType.INTERSTITIAL, AdMediation.ADMOB)?.let { adUnitIds ->
                adUnitIds.forEach { adUnitId ->
                    printLog("$TAG -> check() -> check ${AdType.INTERSTITIAL} adUnitId: ${adUnitId}")
                    if (adUnitId.isNotEmpty()) {
                        getOrCreateSafe(interstitialManager, adUnitId) {
                            InterstitialAdManager(application, adUnitId)
                        }
                    }
                }
            }

            AdapterUtil.getSdkCore()?.getAllAdUnitIds(AdType.BANNER, AdMediation.ADMOB)?.let { adUnitIds ->
                adUnitIds.forEach { adUnitId ->
                    printLog("$TAG -> check() -> check ${AdType.BANNER} adUnitId: ${adUnitId}")
                    if (adUnitId.isNotEmpty()) {
                        getOrCreateSafe(bannerManager, adUnitId) {
                            AdmobBannerAdManager(adUnitId)
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示指定类型的广告。
     *
     * 按广告类型获取（或创建）对应的广告管理器，并调用其 `show` 方法。
     *
     * @param adParams 广告参数，其中包含广告类型。
     * @param customerData 传递给 SDK 的自定义数据。
     * @return 展示成功则解析，失败或类型不支持则拒绝。
     */
    fun showAd(adParams: AdParams, customerData: String): PromiseInterface<AdResult?> {
        // Rejected at once rather than queued, so a call made before init completes is not retried
        // here.
        if (!isInitialized.get()) {
            return Promise.rejectedPromise(AdErrorReason("MediationNotInitialized", "Admob mediation is not initialized."))
        }
        return when(adParams.type) {
            AdType.REWARDED -> {
                // A factory is passed along with the unit ID, so a unit that neither `init` nor
                // `check` registered can still get a manager here.
                val manager = getOrCreateSafe(rewardedManager, adParams.unitId) {
                    RewardedAdManager(application!!, adParams.unitId)
                }
                // The current activity is read at show time and passed straight to the manager,
                // whatever it returns.
                showAdInternal(manager, adParams, customerData) { m, p, c, cb ->
                    m.show(ActivityUtil.getCurrentActivity(), p, c, cb)
                }
            }
            AdType.APPOPEN -> {
                val manager = getOrCreateSafe(appOpenManager, adParams.unitId) {
                    AppOpenAdManager(application!!, adParams.unitId)
                }
                showAdInternal(manager, adParams, customerData) { m, p, c, cb ->
                    m.show(ActivityUtil.getCurrentActivity(), p, c, cb)
                }
            }
            AdType.INTERSTITIAL -> {
                val manager = getOrCreateSafe(interstitialManager, adParams.unitId) {
                    InterstitialAdManager(application!!, adParams.unitId)
                }
                showAdInternal(manager, adParams, customerData) { m, p, c, cb ->
                    m.show(ActivityUtil.getCurrentActivity(), p, c, cb)
                }
            }
            // Banners need `AdBannerParams` for placement. The result is reported at once from
            // `isAdShowing`, and `ADNotReady` only matters when that is false.
            AdType.BANNER -> {
                val manager = getOrCreateSafe(bannerManager, adParams.unitId) {
                    AdmobBannerAdManager(adParams.unitId)
                }
                showAdInternal(manager, adParams, customerData) { m, p, c, cb ->
                    if (adParams is AdBannerParams) {
                        m.show(ActivityUtil.getCurrentActivity(), adParams)
                        cb(m.isAdShowing(), AdErrorType.ADNotReady, "Banner ad is not showing")
                    } else {
                        cb(false, AdErrorType.InvalidAdParams, "Invalid ad params for banner ad")
                    }
                }
            }
            else -> {
                // Types other than the four get a promise that is already rejected.
                Promise.rejectedPromise(AdErrorReason("DontSupportAdType", "Unsupported ad type ${adParams.type}"))
            }
        }
    }
    
    /**
     * 一个内部通用函数，用于封装显示广告并处理结果的模板逻辑。
     * @param manager 对应的广告管理器实例。
     * @param adParams 广告参数。
     * @param customerData 自定义数据。
     * @param showFunc 一个 lambda 函数，用于调用具体管理器的 show 方法。
     * @return PromiseInterface
     */
    private fun <T> showAdInternal(
        manager: T,
        adParams: AdParams,
        customerData: String,
        showFunc: (T, AdParams, String, (Boolean, AdErrorType, String?) -> Unit) -> Unit
    ): PromiseInterface<AdResult?> {
        // The promise goes back to the caller even if `showFunc` reports later.
        val promise = Promise<AdResult?>()
        showFunc(manager, adParams, customerData) { success, errorType, msg ->
            if (promise.state == PromiseState.PENDING) {
                if (success) {
                    promise.resolve(AdResult(adParams))
                } else {
                    // The error type's name becomes the reason code; a null message falls back to
                    // the default text.
                    promise.reject(AdErrorReason(errorType.name, msg ?: "Show ad failed"))
                }
            }
        }
        return promise
    }

    /**
     * Only banners can be hidden; for other types the call does nothing.
     */
    fun hideAd(adParams: AdParams) {
        when(adParams.type) {
            AdType.BANNER -> {
                hideBanner(adParams.unitId)
            }
            else -> {
                // 插屏\开屏\激励广告没有隐藏
            }
        }
    }

    fun hideBanner(unitId: String) {
        // Unknown unit IDs are ignored. The manager stays in the map, so `showAd` can reuse it.
        bannerManager[unitId]?.hide()
    }

    fun destroyBanner(unitId: String) {
        // The manager is destroyed while still reachable. Once it is removed, the next `showAd` or
        // `check` for this unit goes through the factory again.
        bannerManager[unitId]?.destroy()
        bannerManager.remove(unitId)
    }
}
