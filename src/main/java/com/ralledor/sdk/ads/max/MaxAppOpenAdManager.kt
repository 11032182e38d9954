/*
 * Loads MAX app-open ads on the main thread by suspending until a MaxAppOpenAdLoadListener settles
 * the continuation. Shows by parking the caller's callback in pendingShowCallback for that
 * listener to answer. Cleared ads are destroyed.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * MAX app-open ads; MaxAppOpenAdLoadListener settles the load and answers the show when the ad is closed.
 */
class MaxAppOpenAdManager(application: Application, var unitId: String, adTtlMs: Long = 4 * 60 * 60 * 1000L) :
    BaseAdManager<MaxAppOpenAd>(application, adType = AdType.APPOPEN, unitId = unitId, adTtlMs = adTtlMs) {
    override val logTag = "[Nova] MaxAppOpenAdManager"

    @Volatile
    var pendingShowCallback: ((Boolean, AdErrorType, String?) -> Unit)? = null

    /**
     * Dispatchers.Main.immediate runs the ad creation and loadAd on the main thread, without a
     * redispatch when already there.
     */
    override suspend fun loadOnce(attempt: Int): MaxAppOpenAd? = withContext(Dispatchers.Main.immediate) {
        val ad = MaxAppOpenAd(unitId)
        suspendCancellableCoroutine { cont ->
            val completed = AtomicBoolean(false)
            // A cancelled wait sets the shared completed flag, which the listener also receives.
            cont.invokeOnCancellation { completed.set(true) }
            // The listener gets the load start time, the background duration at start, this
            // manager and the attempt number.
            ad.setListener(MaxAppOpenAdLoadListener(completed, cont, ad, SystemClock.elapsedRealtime(), this@MaxAppOpenAdManager, backgroundDurationMs, attempt))
            ad.setRevenueListener { runCatching { onAdRevenuePaid(it) } }
            ad.loadAd()
        }
    }

    override fun showAd(activity: Activity, ad: MaxAppOpenAd, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String?) -> Unit) {
        // Stored before showAd, so the callback is in place before the ad can report anything.
        pendingShowCallback = callback
        ad.showAd(adParams.placement, customerData, activity)
    }

    override fun clearAdInternal(ad: MaxAppOpenAd?) {
        runCatching { ad?.destroy() }
    }
}
