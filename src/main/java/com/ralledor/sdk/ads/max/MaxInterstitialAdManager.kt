/*
 * Adapts AppLovin MAX interstitial ads to the BaseAdManager load and show flow. loadOnce builds a
 * MaxInterstitialAd on the main dispatcher and suspends until its MaxAdListener reports load
 * success or failure, passing each event to the base class hooks. The same listener stays attached
 * after loading and handles display, hide, click and display-failure events, finishing whatever
 * callback showAd stored in pendingShowCallback. showAd takes a loaded ad, stores a one-shot
 * callback, starts a 200-second watchdog and resets isShowing when the show completes.
 * clearAdInternal detaches both listeners and destroys an ad.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MaxInterstitialAdManager(
    application: Application,
    unitId: String,
    initialRetryDelayMs: Long = 1000L,
    maxRetryDelayMs: Long = 30000L,
) : BaseAdManager<MaxInterstitialAd>(
    application = application,
    mediation = AdMediation.APPLOVIN_MAX,
    adType = AdType.INTERSTITIAL,
    unitId = unitId,
    initialRetryDelayMs = initialRetryDelayMs,
    maxRetryDelayMs = maxRetryDelayMs
) {
    override val logTag = "[Nova] MaxInterstitialAdManager"

    /**
     * Shared between showAd, which sets it, and the listener from loadOnce plus the watchdog
     * coroutine, which read it, hence volatile. It is nulled after each completion so a late hide
     * or display failure cannot report a finished show again.
     */
    @Volatile
    var pendingShowCallback: ((Boolean, AdErrorType, String?) -> Unit)? = null

    /**
     * loadOnce reads this property rather than the constructor argument, so assigning it changes
     * the unit that later load attempts use.
     */
    var unitId: String = unitId

    override suspend fun loadOnce(attempt: Int): MaxInterstitialAd? {
        // Creation, listener setup and loadAd all run on the main dispatcher, with no extra
        // dispatch when the caller is already on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            val ad = try {
                MaxInterstitialAd(unitId)
            } catch (t: Throwable) {
                loge("MaxInterstitialAd creation failed: ${t.message}")
                // Returning null ends this attempt as a failed load, but this path logs only and
                // does not call onLoadFailed.
                return@withContext null
            }

            suspendCancellableCoroutine { cont ->
                val done = AtomicBoolean(false)
                val loadStartTime = SystemClock.elapsedRealtime()
                val loadBgStart = backgroundDurationMs
                logd("${logTag} - loadOnce called for unitId=${unitId}")

                val listener = object : MaxAdListener {
                    override fun onAdLoaded(maxAd: MaxAd) {
                        // The done flag lets only the first of load success, load failure, a setup
                        // exception or cancellation act on this attempt; later arrivals return
                        // here.
                        if (done.getAndSet(true)) return
                        if (!cont.isActive) {
                            return
                        }
                        try {
                            ad.setListener(this)
                        } catch (_: Throwable) {
                        }

                        cont.resume(ad) {}

                        // Time spent in the background during the load is subtracted, for example
                        // 5000 ms elapsed with backgroundDurationMs growing by 3000 ms gives 2.0
                        // s, and maxOf keeps the result from going below zero.
                        val loadTimeS =
                            maxOf(
                                0.0,
                                (SystemClock.elapsedRealtime() - loadStartTime - (backgroundDurationMs - loadBgStart)) / 1000.0
                            )
                        logd("${logTag} - onAdLoaded for unitId=${unitId}, loadTime=${loadTimeS}s")
                        try {
                            // The success hook runs after the coroutine is resumed, and any
                            // exception it throws is swallowed so it cannot disturb the load
                            // result.
                            onLoadSuccess.invoke(maxAd, attempt, loadTimeS)
                        } catch (_: Throwable) {
                        }
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        if (done.getAndSet(true)) return
                        logd("${logTag} - onAdLoadFailed for unitId=${unitId}, error=${error.message}")
                        try {
                            onLoadFailed.invoke(error, attempt, error.code, error.message)
                        } catch (_: Throwable) {
                        }
                        // The failed ad is released, as a retry builds a new one. The failure is
                        // reported to onLoadFailed even if the coroutine was already cancelled;
                        // only the resume is skipped.
                        clearAdInternal(ad)
                        if (!cont.isActive) return
                        cont.resume(null) {}
                    }

                    override fun onAdDisplayed(maxAd: MaxAd) {
                        try {
                            onDisplayed.invoke(maxAd)
                        } catch (_: Throwable) {
                        }
                    }

                    override fun onAdHidden(maxAd: MaxAd) {
                        try {
                            onAdClosed.invoke()
                        } catch (_: Throwable) {
                        }
                        // Closing the ad counts as a successful show, so the stored callback is
                        // completed with NoError.
                        pendingShowCallback?.invoke(true, AdErrorType.NoError, "Interstitial ad closed")
                        pendingShowCallback = null
                    }

                    override fun onAdClicked(maxAd: MaxAd) {
                        try {
                            onAdClicked.invoke()
                        } catch (_: Throwable) {
                        }
                    }

                    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                        try {
                            onDisplayFailed.invoke(maxAd, error)
                        } catch (_: Throwable) {
                        }
                        // A display failure completes the pending show as a MediationError, with a
                        // default message when MAX gives none.
                        pendingShowCallback?.invoke(
                            false,
                            AdErrorType.MediationError,
                            error.message ?: "Show failed"
                        )
                        pendingShowCallback = null
                    }
                }
                try {
                    // Both listeners are attached before loadAd so that no load or revenue
                    // callback arrives without a handler.
                    ad.setListener(listener)
                    val revenueListener = object : MaxAdRevenueListener {
                        override fun onAdRevenuePaid(maxAd: MaxAd) {
                            try {
                                onAdRevenuePaid.invoke(maxAd)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                    ad.setRevenueListener(revenueListener)
                    ad.loadAd()
                } catch (t: Throwable) {
                    // If setup or loadAd throws before any callback, the attempt resumes with null
                    // and reports code -1; here the resume comes before the report, the reverse of
                    // onAdLoadFailed.
                    if (!done.getAndSet(true)) {
                        if (cont.isActive) cont.resume(null) {}
                        try {
                            onLoadFailed.invoke(null, attempt, -1, t.message ?: "Ad load failed")
                        } catch (_: Throwable) {
                        }
                    }
                }

                // On cancellation, setting done makes any late MAX callback a no-op, and the
                // listener is detached from the ad.
                cont.invokeOnCancellation {
                    done.set(true)
                    try {
                        ad.setListener(null)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    override fun showAd(
        activity: Activity,
        ad: MaxInterstitialAd,
        adParams: AdParams,
        customerData: String,
        callback: (showSuccess: Boolean, errorType: AdErrorType, errorString: String?) -> Unit
    ) {
        try {
            mdebug("${logTag} - showAd called for unitId=${unitId}, isReady=${ad.isReady}")
            // Check if ad is ready before attempting to show
            if (!ad.isReady) {
                // Returning here leaves pendingShowCallback and the watchdog untouched, since no
                // show was started.
                callback(false, AdErrorType.ADNotReady, "MaxInterstitialAd not ready")
                return
            }

            val showStartTime = SystemClock.elapsedRealtime()
            // Hide, display failure, the watchdog and a thrown showAd can all try to finish the
            // show; cbDone lets only the first one call the caller's callback.
            var cbDone = false
            var watchdog: Job? = null

            val safeCallback: (Boolean, AdErrorType, String?) -> Unit = { success, type, msg ->
                if (!cbDone) {
                    cbDone = true
                    watchdog?.cancel()
                    pendingShowCallback = null
                    // isShowing is reset only when the show finishes, whichever path finishes it.
                    isShowing.set(false)
                    callback(success, type, msg ?: "")
                }
            }

            pendingShowCallback = safeCallback

            // If neither onAdHidden nor onAdDisplayFailed arrives within 200 seconds, the show is
            // reported as a success so the caller is not left waiting.
            watchdog = scope.launch {
                delay(200_000L)
                if (pendingShowCallback != null) {
                    val duration = SystemClock.elapsedRealtime() - showStartTime
                    mdebug("${logTag} - Watchdog triggered after ${duration}ms")
                    safeCallback(
                        true,
                        AdErrorType.NoError,
                        "Interstitial showing but onAdHidden not called within 200 seconds"
                    )
                }
            }

            try {
                ad.showAd(adParams.placement, customerData, AdapterUtil.currentActivity)
            } catch (t: Throwable) {
                mdebug("${logTag} - showAd threw exception: ${t.message}")
                // A synchronous exception from MAX finishes the show at once with MediationError,
                // and safeCallback cancels the watchdog.
                safeCallback(false, AdErrorType.MediationError, t.message ?: "Show failed")
            }
        } catch (t: Throwable) {
            // This outer catch handles failures before safeCallback exists, such as isReady
            // throwing, so it clears the shared state and calls the caller's callback directly.
            t.printStackTrace()
            pendingShowCallback = null
            isShowing.set(false)
            callback(false, AdErrorType.InternalError, t.message ?: "Unknown")
        }
    }

    /**
     * Listeners are detached before destroy so the destroyed ad cannot reach the manager's hooks,
     * and every step swallows its own exceptions so clearing never throws.
     */
    override fun clearAdInternal(ad: MaxInterstitialAd?) {
        try {
            ad?.setListener(null)
            ad?.setRevenueListener(null)
            try {
                ad?.destroy()
            } catch (_: Throwable) {
            }
        } catch (_: Throwable) {
        }
    }
}
