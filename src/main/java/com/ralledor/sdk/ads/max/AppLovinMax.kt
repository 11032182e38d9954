/*
 * Connects the app to the AppLovin MAX SDK and keeps one ad manager per ad unit id for rewarded,
 * app-open, interstitial and banner ads. init() reads the SDK key from manifest meta-data and
 * starts the SDK. Its completion callback registers managers, sets isInitialized, calls check()
 * and starts the three preloads. check() either retries init() when the SDK is not ready or fills
 * the manager maps from the ad unit ids the SDK core reports. showAd() finds or creates the
 * manager for a unit and turns its show callback into a promise, while the hide and destroy calls
 * act only on banner managers.
 */
package com.ralledor.sdk.ads.max

import android.app.Application
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.os.SystemClock

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.facebook.ads.AdSettings
import com.ralledor.core.entities.AdBannerParams
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.ads.MediationUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.track.TDSdkManager

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppLovinMax : MediationUtils(AdMediation.APPLOVIN_MAX) {

    /**
     * Set true only in the SDK initialize callback. While it is false, showAd() rejects, check()
     * retries init(), and the preload functions wait on it.
     */
    val isInitialized: AtomicBoolean = AtomicBoolean(false)

    /**
     * True from the start of an init() attempt until the SDK callback or the finally block clears
     * it. A second init() in that window returns at once.
     */
    val isInitializing: AtomicBoolean = AtomicBoolean(false)

    /**
     * Set once rewarded preloading has run or been skipped, so later preLoadRewardedAd() calls
     * return early; the app-open and interstitial flags below work the same way.
     */
    val isPreLoadRewardedAd = AtomicBoolean(false)

    val isPreLoadAppOpenAd = AtomicBoolean(false)

    val isPreLoadInterstitialAd = AtomicBoolean(false)

    /**
     * Keyed by ad unit id, one manager per id; entries are added through getOrCreateSafe by
     * initAdUtils(), check() and showAd().
     */
    var rewardedManagers: MutableMap<String, MaxRewardedAdManager> = mutableMapOf()

    var appOpenManagers: MutableMap<String, MaxAppOpenAdManager> = mutableMapOf()

    var interstitialManagers: MutableMap<String, MaxInterstitialAdManager> = mutableMapOf()

    /**
     * Banner managers are built without the Application and are the only ones removed from their
     * map, by destroyBanner().
     */
    var bannerManagers: MutableMap<String, MaxBannerAdManager>  = mutableMapOf()

    /**
     * Elapsed-realtime stamp taken when init() starts, so the callback can log how long
     * initialization took.
     */
    var initStartTime: Long = 0

    /**
     * The guard order matters: an init already in flight wins, an initialized SDK only triggers
     * check(), and a weight whose absolute value is below 1 skips the SDK. For example, weight 0
     * returns early, while weight -3 passes because abs(-3) is 3.
     */
    fun init(
        application: Application,
        isDebug: Boolean = false,
        weight: Int,
        token: ThirdPartyTokens? = null
    ) {
        // debug and application are stored before the guards, so even an init() that returns early
        // updates them for later check() calls and manager creation.
        debug = isDebug
        this.application = application

        if (isInitializing.get()) {
            printLog("AppLovin is initializing, please wait.")
            return
        }

        if (isInitialized.get()) {
            printLog("AppLovin is already initialized. Next to check()")
            check()
            return
        }

        if (abs(weight) < 1) {
            printLog("AppLovin weight is 0, skip initialization.")
            return
        }

        // The reflection check on the SDK class lets the app run without the AppLovin library;
        // init() then just logs and returns.
        if (!ClazzUtil.checkClazz("com.applovin.sdk.AppLovinSdk"
            )
        ) {
            printLog("AppLovin SDK is not found.")
            return
        }

        // Set once the SDK has taken the initialize call; from then on its callback clears isInitializing.
        var sdkInitializeCalled = false
        try {
            // Cleared in the finally block when init() returns before the SDK is asked to
            // initialize, including the early returns at a missing metadata bundle or an empty SDK
            // key. Those failures leave both flags false, so a later init() or check() tries again.
            isInitializing.getAndSet(true)
            initStartTime = SystemClock.elapsedRealtime()

            // GET_META_DATA is needed for metaData to be filled, because the key and unit ids come
            // from manifest meta-data entries.
            val applicationInfo = application.packageManager.getApplicationInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = applicationInfo.metaData ?: return
            val sdkKey: String = bundle.getString(
                "maxSdkKey",
                ""
            )

            if (sdkKey.isEmpty()) {
                mwarning("AppLovin -> MAX_SDK_KEY is empty.")
                return
            }

            // Collects ad unit ids in this order: token rewarded ids, token app-open ids, manifest
            // rewarded ids, then manifest app-open ids.
            var fallbackAdsUnitIds: List<String> = emptyList()
            token?.findAllAdUnitId(
                AdType.REWARDED, AdMediation.APPLOVIN_MAX)?.let {
                fallbackAdsUnitIds = fallbackAdsUnitIds.plus(it)
            }
            printLog("${TAG} AppLovinMax Ad Unit IDs from cache1: $fallbackAdsUnitIds")
            token?.findAllAdUnitId(
                AdType.APPOPEN, AdMediation.APPLOVIN_MAX)?.let {
                fallbackAdsUnitIds = fallbackAdsUnitIds.plus(it)
            }
            printLog("${TAG} AppLovinMax Ad Unit IDs from cache2: $fallbackAdsUnitIds")
            val rewardedAdUnitIds = bundle.getString(
                "maxRewardedUnitIds",
                ""
            )
            // The manifest value is a comma list, so " id1 , ,id2" becomes ["id1", "id2"] after
            // splitting, trimming and dropping blanks.
            if (rewardedAdUnitIds.isNotEmpty()) {
                fallbackAdsUnitIds = fallbackAdsUnitIds.plus(
                    rewardedAdUnitIds.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                )
            }
            printLog("${TAG} AppLovinMax Ad Unit IDs from cache3: $fallbackAdsUnitIds")
            val appOpenAdUnitIds = bundle.getString(
                "maxAppOpenUnitIds",
                ""
            )
            if (appOpenAdUnitIds.isNotEmpty()) {
                fallbackAdsUnitIds = fallbackAdsUnitIds.plus(
                    appOpenAdUnitIds.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                )
            }
            printLog("${TAG} AppLovinMax Ad Unit IDs from cache4: $fallbackAdsUnitIds")
            // distinct() keeps the first occurrence, so an id listed both in the token and in the
            // manifest stays once, at its token position.
            fallbackAdsUnitIds = fallbackAdsUnitIds.distinct()
            printLog("${TAG} AppLovinMax Ad Unit IDs from cache5: $fallbackAdsUnitIds")

            val initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey)
                .setMediationProvider("max")
                .build()

            // Clear Meta data processing options
            AdSettings.setDataProcessingOptions(arrayOfNulls(0))

            val sdk = AppLovinSdk.getInstance(application)
            sdk.settings.setVerboseLogging(isDebug)
            // The user identifier is set from TDSdkManager.getDistinctId() before initialize(), so
            // it is already in place when the SDK starts.
            sdk.settings.userIdentifier = TDSdkManager.getDistinctId()
            // The lambda runs when the SDK reports that initialization is done, so every step that
            // needs a ready SDK happens inside it rather than after this call.
            sdk.initialize(
                initConfig
            ) {
                printLog(" AppLovinSdk.getInstance(this).initialize success! isDebug: $isDebug")
                // AppLovin SDK is initialized, start loading ads
                token?.let {
                    // App-open managers are registered here only when a token was passed and
                    // checkAppOpenIsPreload() is true; rewarded managers are registered in every
                    // case.
                    if (checkAppOpenIsPreload()) {
                        initAdUtils(applicationInfo, token, AdType.APPOPEN, "maxAppOpenUnitIds")
                    }
                }
                initAdUtils(applicationInfo, token, AdType.REWARDED, "maxRewardedUnitIds")
                // isInitialized is set before check() so that check() takes its manager-filling
                // branch instead of calling init() again.
                isInitialized.getAndSet(true)
                isInitializing.getAndSet(false)
                check()
                // These preloads run after the flags flip, so each one finds isInitialized true
                // and runs its action at once.
                preLoadAppOpenAd()
                preLoadRewardedAd()
                preLoadInterstitialAd()
                printLog("AppLovin Max init finish spend time ${SystemClock.elapsedRealtime() - initStartTime}ms.")
            }
            // Reached only if initialize() did not throw; from here the finally block leaves
            // clearing isInitializing to the callback.
            sdkInitializeCalled = true
        } catch (e: Exception) {
            // Any exception, such as a failed getApplicationInfo lookup, is printed and swallowed,
            // and the finally block then clears isInitializing.
            e.printStackTrace()
        } finally {
            if (!sdkInitializeCalled) isInitializing.getAndSet(false)
        }
    }

    /**
     * Runs the three preloads on the IO dispatcher. Each one either acts at once or launches its
     * own Main-dispatcher coroutine and returns.
     */
    suspend fun preloadSequentially() = withContext(Dispatchers.IO) {
        preLoadAppOpenAd()
        preLoadRewardedAd()
        preLoadInterstitialAd()
    }

    fun preLoadAppOpenAd() {
        printLog("${TAG} preLoadAppOpenAd called. AppLovinSdk isInitialized:${AppLovinSdk.getInstance(
            application).isInitialized}")
        printLog(
            "${TAG} preLoadAppOpenAd called. " +
                    "isInitialized:${isInitialized.get()}, " +
                    "checkAppOpenIsPreload():${checkAppOpenIsPreload()}, " +
                    "isPreLoadAppOpenAd: ${isPreLoadAppOpenAd.get()}, ")
        // When checkAppOpenIsPreload() is false, the flag is set anyway, so app-open preloading
        // counts as done and later calls skip it.
        if (!checkAppOpenIsPreload()) {
            isPreLoadAppOpenAd.getAndSet(true)
            return
        }

        if (isPreLoadAppOpenAd.get()) {
            return
        }

        printLog("${TAG} -> Attempting to preload App Open Ad...")

        // The action asks every registered app-open manager to ensureLoaded() and only then sets
        // the flag, so calls made before that point still go ahead.
        val action = {
            printLog("${TAG} preLoadAppOpenAd called. Start to preload AppOpen ads. ${appOpenManagers.keys}")
            appOpenManagers.forEach {
                it.value.ensureLoaded()
            }
            isPreLoadAppOpenAd.getAndSet(true)
        }

        // Timing example: the coroutine waits 2000 ms, then polls every 1500 ms. If init finishes
        // 4.2 s after launch, the checks at 2.0 s and 3.5 s fail and the action runs at 5.0 s.
        if (!isInitialized.get()) {
            // Wait until the SDK has finished initializing
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                while (!isInitialized.get()) {
                    delay(1500)
                }
                action.invoke()
            }
        } else {
            action.invoke()
        }
    }

    /**
     * Same flow as preLoadAppOpenAd() but without the checkAppOpenIsPreload() gate, so rewarded
     * preloading depends only on its flag and on initialization.
     */
    fun preLoadRewardedAd() {
        printLog(
            "preLoadRewardedAd called. " +
                    "isInitialized:${isInitialized.get()}" +
                    ", isPreLoadRewardedAd: ${isPreLoadRewardedAd.get()} ")
        
        if (isPreLoadRewardedAd.get()) {
            return
        }

        printLog("$TAG -> Attempting to preload Rewarded Ad...")

        // Managers added after this action runs are not loaded here, because the flag then stops
        // further rewarded preloads.
        val action = {
            printLog("${TAG} preLoadRewardedAd called. Start to preload Rewarded ads. ${rewardedManagers.keys}")
            rewardedManagers.forEach {
                it.value.ensureLoaded()
            }
            isPreLoadRewardedAd.getAndSet(true)
        }

        if (!isInitialized.get()) {
            // Wait until the SDK has finished initializing
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                while (!isInitialized.get()) {
                    delay(1500)
                }
                action.invoke()
            }
        } else {
            action.invoke()
        }
    }

    /**
     * init()'s callback does not register interstitial managers; check() and showAd() do. The
     * action therefore covers whatever check() registered before it runs.
     */
    fun preLoadInterstitialAd() {
        printLog(
            "preLoadInterstitialAd called. " +
                    "isInitialized:${isInitialized.get()}" +
                    ", isPreLoadInterstitialAd: ${isPreLoadInterstitialAd.get()} ")
        
        if (isPreLoadInterstitialAd.get()) {
            return
        }

        printLog("$TAG -> Attempting to preload interstitial Ad...")

        val action = {
            printLog("${TAG} preLoadInterstitialAd called. Start to preload interstitial ads. ${interstitialManagers.keys}")
            interstitialManagers.forEach {
                it.value.ensureLoaded()
            }
            isPreLoadInterstitialAd.getAndSet(true)
        }

        if (!isInitialized.get()) {
            // Wait until the SDK has finished initializing
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                while (!isInitialized.get()) {
                    delay(1500)
                }
                action.invoke()
            }
        } else {
            action.invoke()
        }
    }

    /**
     * Creates one manager per non-empty id that fetchUnitIds returns for the given type. Ad types
     * other than the four handled here are only logged.
     */
    private fun initAdUtils(
        applicationInfo: PackageItemInfo,
        thirdPartyTokens: ThirdPartyTokens?,
        adType: AdType,
        metaDataKey: String
    ) {
        val unitIds = fetchUnitIds(applicationInfo, thirdPartyTokens, adType, metaDataKey)

        unitIds.forEach { adUnitId ->
            printLog("$mediation Ad Unit ID: $adUnitId")
            if (adUnitId.isNotEmpty()) {
                when(adType) {
                    AdType.REWARDED -> getOrCreateSafe(rewardedManagers, adUnitId) { MaxRewardedAdManager(application!!, adUnitId) }
                    AdType.APPOPEN -> getOrCreateSafe(appOpenManagers, adUnitId) { MaxAppOpenAdManager(application!!, adUnitId) }
                    AdType.INTERSTITIAL -> getOrCreateSafe(interstitialManagers, adUnitId) { MaxInterstitialAdManager(application!!, adUnitId) }
                    AdType.BANNER -> getOrCreateSafe(bannerManagers, adUnitId) { MaxBannerAdManager(adUnitId) }
                    else -> printLog("Ad type $adType is not supported in initAdUtils of APPLOVIN_MAX")
                }
            }
        }
    }

    /**
     * When the SDK is not initialized, this retries init() with NovaApplication's application and
     * the remote-config weight and passes no token. A missing application, or a weight of 0 or
     * below, means nothing happens.
     */
    fun check() {
        printLog("check() -> isInitialized: $isInitialized")
        if (!isInitialized.get()) {
            NovaApplication.application?.let {
                val isDebug = AdapterUtil.getSdkCore()?.isDebug ?: false
                val weight = AdapterUtil.getSdkCore()
                    ?.remoteGameConfig
                    ?.adMediationRandom
                    ?.getWeight(AdMediation.APPLOVIN_MAX) ?: 0

                // Only positive weights start init() from here, while init() itself also accepts
                // negative ones through abs().
                if (weight > 0) {
                    init(it, isDebug, weight)
                }
            }
            return
        }

        // Check rewarded ads
        printLog("check() -> AppLovin is already initialized.")
        // Each ad type is looked up separately from the SDK core. A null core or a null id list
        // skips that type, and empty ids are ignored.
        AdapterUtil.getSdkCore()?.let { sdkCore ->
            sdkCore.getAllAdUnitIds(AdType.REWARDED, AdMediation.APPLOVIN_MAX)?.forEach { adUnitId ->
                mdebug("AppLovin -> check() -> check ${AdType.REWARDED} adUnitId: $adUnitId")
                if (adUnitId.isNotEmpty()) {
                    getOrCreateSafe(rewardedManagers, adUnitId) { MaxRewardedAdManager(application!!, adUnitId) }
                }
            }
        }

        // Check app open ads
        AdapterUtil.getSdkCore()?.let { sdkCore ->
            sdkCore.getAllAdUnitIds(AdType.APPOPEN, AdMediation.APPLOVIN_MAX)?.forEach { adUnitId ->
                mdebug("AppLovin -> check() -> check ${AdType.APPOPEN} adUnitId: $adUnitId")
                if (adUnitId.isNotEmpty()) {
                    getOrCreateSafe(appOpenManagers, adUnitId) { MaxAppOpenAdManager(application!!, adUnitId) }
                }
            }
        }

        // Check interstitial ads
        AdapterUtil.getSdkCore()?.let { sdkCore ->
            sdkCore.getAllAdUnitIds(AdType.INTERSTITIAL, AdMediation.APPLOVIN_MAX)?.forEach { adUnitId ->
                mdebug("AppLovin -> check() -> check ${AdType.INTERSTITIAL} adUnitId: $adUnitId")
                if (adUnitId.isNotEmpty()) {
                    getOrCreateSafe(interstitialManagers, adUnitId) { MaxInterstitialAdManager(application!!, adUnitId) }
                }
            }
        }

        // Check banner ads
        AdapterUtil.getSdkCore()?.let { sdkCore ->
            sdkCore.getAllAdUnitIds(AdType.BANNER, AdMediation.APPLOVIN_MAX)?.forEach { adUnitId ->
                mdebug("AppLovin -> check() -> check ${AdType.BANNER} adUnitId: $adUnitId")
                if (adUnitId.isNotEmpty()) {
                    getOrCreateSafe(bannerManagers, adUnitId) { MaxBannerAdManager(adUnitId) }
                }
            }
        }
    }

    /**
     * Rejects at once with MediationNotInitialized before initialization. Otherwise the manager
     * for adParams.unitId is taken from its map or created on demand, so an id missing from config
     * still gets a fresh manager.
     */
    fun showAd(adParams: AdParams, customerData: String): PromiseInterface<AdResult> {
        if (!isInitialized.get()) {
            return Promise.rejectedPromise(
                AdErrorReason("MediationNotInitialized", "AppLovin Max is not initialized.")
            )
        }

        return when (adParams.type) {
            AdType.REWARDED ->
                showAdInternal(
                    getOrCreateSafe(rewardedManagers, adParams.unitId) {
                        MaxRewardedAdManager(application!!, adParams.unitId)
                    }, adParams, customerData
                ) { manager, params, customer, cb ->
                    manager.show(ActivityUtil.currentActivity, params, customer, cb)
                }

            AdType.APPOPEN ->
                showAdInternal(
                    getOrCreateSafe(appOpenManagers, adParams.unitId) {
                        MaxAppOpenAdManager(application!!, adParams.unitId)
                    }, adParams, customerData
                ) { manager, params, customer, cb ->
                    manager.show(ActivityUtil.currentActivity, params, customer, cb)
                }

            AdType.INTERSTITIAL ->
                showAdInternal(
                    getOrCreateSafe(interstitialManagers, adParams.unitId) {
                        MaxInterstitialAdManager(application!!, adParams.unitId)
                    }, adParams, customerData
                ) { manager, params, customer, cb ->
                    manager.show(ActivityUtil.currentActivity, params, customer, cb)
                }

            // Banner show() has no result callback, so the lambda reports right after show():
            // success if isAdShowing() is true, otherwise ADNotReady. Params that are not
            // AdBannerParams reject with InvalidAdParams.
            AdType.BANNER ->
                showAdInternal(
                    getOrCreateSafe(bannerManagers, adParams.unitId) { MaxBannerAdManager(adParams.unitId) }, adParams, customerData
                ) { manager, params, _, cb ->
                    if (adParams is AdBannerParams) {
                        manager.show(
                            ActivityUtil.currentActivity, adParams.position, adParams.height,
                            adParams.customerData
                        )
                        cb(manager.isAdShowing(), AdErrorType.ADNotReady, "Banner ad is not showing")
                    } else {
                        cb.invoke(
                            false,
                            AdErrorType.InvalidAdParams,
                            "Invalid ad params for banner ad"
                        )
                    }
                }

            else -> Promise.rejectedPromise(
                AdErrorReason(
                    "DontSupportAdType",
                    "Unsupported ad type ${adParams.type}"
                )
            )
        }
    }

    // Runs the show function and settles the promise from its callback
    private fun <T : Any> showAdInternal(
        manager: T,
        adParams: AdParams,
        customerData: String,
        show: (T, AdParams, String, (Boolean, AdErrorType, String?) -> Unit) -> Unit
    ): PromiseInterface<AdResult> {
        val promise = Promise<AdResult>()
        // Only the first callback settles the promise, because later ones find it no longer
        // PENDING. A null message becomes "Show ad failed".
        show(manager, adParams, customerData) { isSuccess, errorType, errorMessage ->
            if (promise.state == PromiseState.PENDING) {
                if (isSuccess) {
                    promise.resolve(AdResult(adParams))
                } else {
                    promise.reject(AdErrorReason(errorType.name, errorMessage ?: "Show ad failed"))
                }
            }
        }
        return promise
    }

    /**
     * Only banners can be hidden; other ad types are logged and left as they are.
     */
    fun hideAd(adParams: AdParams) {
        when (adParams.type) {
            AdType.BANNER -> {
                hideBanner(adParams.unitId)
            }
            else -> {
                printLog("hideAd: Unsupported ad type ${adParams.type} for hiding")
            }
        }
    }

    /**
     * Hiding keeps the manager in the map so a later showAd() reuses it; an unknown id does
     * nothing.
     */
    fun hideBanner(unitId: String) {
        bannerManagers[unitId]?.hide()
    }

    /**
     * destroy() runs before removal, and after removal the next banner showAd() for this id builds
     * a new MaxBannerAdManager.
     */
    fun destroyBanner(unitId: String) {
        bannerManagers[unitId]?.destroy()
        bannerManagers.remove(unitId)
    }
}
