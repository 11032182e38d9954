/*
 * Adapts AppLovin MAX ads to the shared admob manager by composition: a private anonymous subclass
 * of it is built with this manager's settings and routes loadOnce, showAd and clearAdInternal back
 * to the abstract members here. Subclasses set MAX listeners inside loadOnce and call the function
 * properties below, which turn MaxAd fields into the base's reporting calls. ensureLoaded, show
 * and shutdown only forward, so the queue, retries and lifecycle belong to the base.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.sdk.ads.admob.BaseAdManager as SharedBase

/**
 * The AppLovin MAX twin of the admob BaseAdManager. Queue, retry, TTL and lifecycle run in an admob base it owns,
 * whose callbacks are typed for Google ads; this class adds the MAX-typed callbacks and reports through it.
 */
abstract class BaseAdManager<T : Any>(
    protected val application: Application,
    mediation: AdMediation = AdMediation.APPLOVIN_MAX,
    adType: AdType = AdType.REWARDED,
    unitId: String,
    initialRetryDelayMs: Long = 1_000L,
    maxRetryDelayMs: Long = 30_000L,
    adTtlMs: Long = 60 * 60_000L,
    loadTimeoutMs: Long = 15_000L,
) {
    open val logTag: String = this::class.java.simpleName

    /**
     * Because base is private, its anonymous type stays visible in this class, which is how
     * showing and mainScope re-expose the base's protected isShowing and scope.
     */
    private val base = object : SharedBase<T>(application, mediation, adType, unitId, initialRetryDelayMs, maxRetryDelayMs, adTtlMs, loadTimeoutMs) {
        override val logTag get() = this@BaseAdManager.logTag
        val showing get() = isShowing
        val mainScope get() = scope
        // Nothing to attach here, because MAX listeners are set on each ad during loadOnce.
        override fun attachCallbacks(ad: T) = Unit
        override suspend fun loadOnce(attempt: Int) = this@BaseAdManager.loadOnce(attempt)
        override fun clearAdInternal(ad: T?) = this@BaseAdManager.clearAdInternal(ad)
        // A null message from the subclass reaches the base as an empty string.
        override fun showAd(activity: Activity, ad: T, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String) -> Unit) =
            this@BaseAdManager.showAd(activity, ad, adParams, customerData) { ok, type, msg -> callback(ok, type, msg ?: "") }
    }

    val backgroundDurationMs get() = base.backgroundDurationMs

    protected val isShowing get() = base.showing

    protected val scope get() = base.mainScope

    /**
     * Missing DSP or creative fields are reported as "unknown".
     */
    var onLoadSuccess: (maxAd: MaxAd, attempt: Int, loadTimeSec: Double) -> Unit = { ad, attempt, loadTimeSec ->
        base.onLoadSuccess(ad.networkName, ad.dspId ?: "unknown", ad.dspName ?: "unknown", ad.creativeId ?: "unknown", attempt, loadTimeSec)
    }

    var onLoadFailed: (error: MaxError?, attempt: Int, code: Int, message: String?) -> Unit = { _, attempt, code, message ->
        base.onLoadFailed(attempt, code, message)
    }

    /**
     * The shown ad's network details join the event info the base built for this show.
     */
    var onDisplayed: (maxAd: MaxAd) -> Unit = { ad ->
        base.eventInfo?.apply {
            adNetworkName = ad.networkName
            adNetworkPlacement = ad.placement.orEmpty()
            dspId = ad.dspId ?: "unknown"
            dspName = ad.dspName ?: "unknown"
            creativeId = ad.creativeId ?: "unknown"
        }
        base.onDisplayed()
    }

    /**
     * Clears the showing flag before reporting the failure, then calls ensureLoaded on the base.
     */
    var onDisplayFailed: (maxAd: MaxAd, error: MaxError) -> Unit = { _, error ->
        isShowing.set(false)
        base.eventInfo?.let { base.onAdDisplayFailed(it, error.code, error.message) }
        ensureLoaded()
    }

    /**
     * These read the base's handlers once, at construction, so they must stay below base: property
     * initializers run top to bottom, and base would not exist yet above it. Replacing a base
     * handler later does not change them.
     */
    var onAdClosed: () -> Unit = base.onAdClosed

    var onAdClicked: () -> Unit = base.onAdClicked

    var onAdRewarded: (amount: Int, type: String) -> Unit = base.onAdRewarded

    /**
     * Revenue is rounded by the base's changeRevenue first, and the same figure goes into the
     * impression map, always in USD.
     */
    var onAdRevenuePaid: (maxAd: MaxAd) -> Unit = { ad ->
        val revenue = base.changeRevenue(ad.revenue).toDouble()
        base.onAdRevenuePaid(
            revenue, "USD", mapOf("ad_precision_type" to ad.revenuePrecision), mapOf(
                "ad_platform" to "appLovin", "ad_source" to ad.networkName, "ad_unit_name" to ad.adUnitId,
                "ad_format" to ad.format.label, "value" to revenue, "currency" to "USD"
            )
        )
    }

    fun ensureLoaded() = base.ensureLoaded()

    fun show(activity: Activity, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String?) -> Unit) =
        base.show(activity, adParams, customerData, callback)

    open fun shutdown() = base.shutdown()

    fun logd(msg: String) {
        runCatching { Log.d(logTag, msg) }
    }

    fun loge(msg: String) {
        runCatching { Log.e(logTag, msg) }
    }

    protected abstract suspend fun loadOnce(attempt: Int): T?

    protected abstract fun showAd(
        activity: Activity,
        ad: T,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String?) -> Unit
    )

    protected open fun clearAdInternal(ad: T?) {}
}
