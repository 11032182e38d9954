/*
 * Loads, shows and tears down AdMob interstitial ads on top of BaseAdManager, which supplies the
 * event hooks such as onLoadSuccess and onAdClosed. loadOnce turns the callback-based SDK load
 * into a suspending call that yields the ad or null. attachCallbacks forwards full-screen and paid
 * events to those hooks. showAd stores a one-shot completion in pendingShowCallback, which the
 * dismiss or show-failure callback later fires and clears; clearAdInternal drops it and detaches
 * the listeners.
 */
package com.ralledor.sdk.ads.admob

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.max

class InterstitialAdManager(application: Application, unitId: String, adTtlMs: Long = 3600000L) :
    BaseAdManager<InterstitialAd>(application, AdMediation.ADMOB, AdType.INTERSTITIAL, unitId, adTtlMs = adTtlMs) {
    override val logTag: String = "InterstitialAdManager"

    /**
     * Holds the completion of one show at a time: showAd replaces it, SDK callbacks read it, and
     * it is volatile because those threads differ.
     */
    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String) -> Unit)? = null

    override fun canClearWhileShowing(): Boolean = false

    override suspend fun loadOnce(attempt: Int): InterstitialAd? {
        return suspendCancellableCoroutine { cont ->
            val done = AtomicBoolean(false)
            val loadStart = SystemClock.elapsedRealtime()
            // Background time is sampled at both ends so it can be subtracted from wall time. For
            // example, 5000 ms elapsed with 2000 ms spent in background reports 3.0 seconds.
            val backgroundAtStart = backgroundDurationMs
            try {
                val request = AdRequest.Builder().build()
                InterstitialAd.load(application, unitId, request, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        if (done.getAndSet(true)) return
                        if (cont.isActive) {
                            cont.resume(ad)
                            // The continuation is resumed before the hook runs, and runCatching
                            // keeps an exception from a listener out of the SDK callback.
                            runCatching {
                                // Load time in seconds, excluding time spent in background
                                val loadEnd = SystemClock.elapsedRealtime()
                                val backgroundAtEnd = backgroundDurationMs
                                val backgroundDelta = backgroundAtEnd - backgroundAtStart
                                // Clamped at zero in case the background delta exceeds the
                                // measured elapsed time.
                                val foregroundSeconds = max(0.0, (loadEnd - loadStart - backgroundDelta) / 1000.0)
                                // Missing adapter info falls back to an empty source name and
                                // "unknown" for the identifiers.
                                onLoadSuccess.invoke(
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: "",
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown",
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown",
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceId ?: "unknown",
                                    attempt,
                                    foregroundSeconds
                                )
                            }
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        if (done.getAndSet(true)) return
                        if (cont.isActive) cont.resume(null)
                        runCatching { onLoadFailed.invoke(attempt, loadAdError.code, loadAdError.message) }
                    }
                })
            } catch (e: Throwable) {
                // A synchronous throw from load is reported as a failure with code -1, unless
                // another path already finished.
                if (!done.getAndSet(true)) {
                    if (cont.isActive) cont.resume(null)
                    runCatching { onLoadFailed.invoke(attempt, -1, e.message) }
                }
            }
            // After cancellation, a late SDK callback finds done set and does nothing.
            cont.invokeOnCancellation { done.set(true) }
        }
    }

    override fun attachCallbacks(ad: InterstitialAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                runCatching { onDisplayed.invoke() }
            }

            override fun onAdDismissedFullScreenContent() {
                runCatching { onAdClosed.invoke() }
                // Dismissal completes the show as a success; nulling afterwards ensures a later
                // callback cannot fire it again.
                pendingShowCallback?.invoke(true, AdErrorType.NoError, "Interstitial ad closed")
                pendingShowCallback = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                runCatching { onDisplayFailed.invoke(adError) }
                pendingShowCallback?.invoke(false, AdErrorType.MediationError, adError.message)
                pendingShowCallback = null
            }

            override fun onAdClicked() {
                runCatching { onAdClicked.invoke() }
            }

            override fun onAdImpression() {
                runCatching { onAdImpression.invoke() }
            }
        }
        ad.setOnPaidEventListener { adValue -> runCatching { onAdRevenuePaid.invoke(adValue) } }
    }

    override fun showAd(
        activity: Activity,
        ad: InterstitialAd,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    ) {
        // The wrapper forwards only the first result, even if the exception path and an SDK
        // callback both invoke it.
        val once = AtomicBoolean(false)
        pendingShowCallback = { ok, type, msg ->
            if (!once.getAndSet(true)) callback(ok, type, msg)
        }
        try {
            ad.show(activity)
        } catch (e: Throwable) {
            Log.e(logTag, "showAd exception: ${e.message}")
            // An exception thrown by show is reported as InternalError rather than MediationError.
            pendingShowCallback?.invoke(false, AdErrorType.InternalError, e.message ?: "Unknown error")
            pendingShowCallback = null
        }
    }

    override fun clearAdInternal(ad: InterstitialAd?) {
        // After a clear, an unfinished showAd caller receives no result, and the ad no longer
        // reaches the hooks.
        pendingShowCallback = null
        runCatching {
            ad?.fullScreenContentCallback = null
            ad?.onPaidEventListener = null
        }
    }

    fun reload() {
        ensureLoaded()
    }
}
