/*
 * Loads and shows AdMob app open ads for one unit id by overriding BaseAdManager's load, show,
 * callback and cleanup steps. loadOnce turns the callback-based AppOpenAd.load into a suspend call
 * that returns the ad or null, and reports timing or failure through inherited hooks. showAd keeps
 * the caller's callback in pendingShowCallback. The full-screen callbacks installed by
 * attachCallbacks answer it on display or show failure and then clear it. clearAdInternal detaches
 * the ad's listeners and drops any unanswered callback.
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
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * App open ads for one unit, on top of BaseAdManager.
 */
class AppOpenAdManager(
    application: Application,
    unitId: String,
    adTtlMs: Long = 4 * 60 * 60 * 1000L
) : BaseAdManager<AppOpenAd>(
    application = application,
    mediation = AdMediation.ADMOB,
    adType = AdType.APPOPEN,
    unitId = unitId,
    loadTimeoutMs = 15000L,
    adTtlMs = adTtlMs
) {
    /**
     * Holds the showAd caller's result callback until the ad reports a display or a failure. It is
     * set to null after the first answer, so later events such as dismissal do not invoke it
     * again.
     */
    private var pendingShowCallback: ((Boolean, AdErrorType, String) -> Unit)? = null
    private var currentShowingAd: AppOpenAd? = null

    override val logTag: String = "AppOpenAdManager"

    /**
     * Resumes the coroutine at most once. Whichever of load success, load failure, a thrown
     * exception or cancellation comes first sets done, and every later path returns early.
     */
    override suspend fun loadOnce(attempt: Int): AppOpenAd? = suspendCancellableCoroutine { cont ->
        val done = AtomicBoolean(false)
        val attemptStartElapsed = SystemClock.elapsedRealtime()
        // Snapshot of the inherited background counter, so that time spent in the background
        // during the load can be subtracted from the measured duration.
        val attemptStartBackgroundMs = backgroundDurationMs
        try {
            val request = AdRequest.Builder().build()
            AppOpenAd.load(
                application,
                unitId,
                request,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        if (done.getAndSet(true)) return
                        // The coroutine is resumed before the success hook runs, and exceptions
                        // from the hook are swallowed, so a failing hook cannot leave the caller
                        // suspended.
                        if (cont.isActive) {
                            cont.resume(ad)
                            try {
                                val endElapsed = SystemClock.elapsedRealtime()
                                val endBackgroundMs = backgroundDurationMs
                                // Wall time minus background time, clamped at zero. For example,
                                // 10,000 ms elapsed with the background counter rising by 4,000 ms
                                // gives 6,000 ms, so timeSecond is 6.0.
                                val foregroundMs =
                                    max(0L, (endElapsed - attemptStartElapsed) - (endBackgroundMs - attemptStartBackgroundMs))
                                val timeSecond = foregroundMs.toDouble() / 1000.0
                                onLoadSuccess.invoke(
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceName.orEmpty(),
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown",
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown",
                                    ad.responseInfo.loadedAdapterResponseInfo?.adSourceId ?: "unknown",
                                    attempt,
                                    timeSecond
                                )
                            } catch (e: Throwable) {
                            }
                        }
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        if (done.getAndSet(true)) return
                        if (cont.isActive) cont.resume(null)
                        try {
                            onLoadFailed.invoke(attempt, error.code, error.message)
                        } catch (e: Throwable) {
                        }
                    }
                }
            )
        } catch (e: Throwable) {
            // Covers a synchronous throw from building the request or calling load. It is reported
            // with code -1 unless a callback already claimed done.
            if (!done.getAndSet(true)) {
                if (cont.isActive) cont.resume(null)
                try {
                    onLoadFailed.invoke(attempt, -1, e.message)
                } catch (e1: Throwable) {
                }
            }
        }
        // After cancellation, a late load callback finds done set and returns without resuming or
        // reporting.
        cont.invokeOnCancellation { done.set(true) }
    }

    /**
     * Shows an app open ad that has been loaded.
     * Overrides showAd from BaseAdManager.
     */
    override fun showAd(
        activity: Activity,
        ad: AppOpenAd,
        adParams: AdParams,
        customerData: String,
        callback: (isDisplay: Boolean, type: AdErrorType, msg: String) -> Unit
    ) {
        currentShowingAd = ad

        // Stored before show because the outcome arrives asynchronously through the callback set
        // in attachCallbacks.
        pendingShowCallback = callback

        try {
            ad.show(activity)
        } catch (error: Throwable) {
            // Cleared before answering directly, so a later full-screen event cannot invoke the
            // same callback a second time.
            pendingShowCallback = null
            Log.e(logTag, "showAd exception: ${error.message}")
            callback(false, AdErrorType.InternalError, error.message ?: "Unknown error")
        }
    }

    override fun attachCallbacks(ad: AppOpenAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                try {
                    onDisplayed.invoke()
                } catch (e: Throwable) {
                }
                // The display hook fires first, then the waiting showAd caller is told the ad is
                // displayed.
                pendingShowCallback?.invoke(true, AdErrorType.NoError, "App open ad is displayed")
                pendingShowCallback = null

            }

            // Dismissal only fires onAdClosed, because the show callback was already answered when
            // the ad appeared.
            override fun onAdDismissedFullScreenContent() {
                try {
                    onAdClosed.invoke()
                } catch (e: Throwable) {
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                try {
                    onDisplayFailed.invoke(adError)
                } catch (e: Throwable) {
                }
                // A show failure answers the caller with MediationError and the SDK's message.
                pendingShowCallback?.invoke(false, AdErrorType.MediationError, adError.message)
                pendingShowCallback = null
            }

            override fun onAdClicked() {
                try {
                    onAdClicked.invoke()
                } catch (e: Throwable) {
                }
            }

            override fun onAdImpression() {
                try {
                    onAdImpression.invoke()
                } catch (e: Throwable) {
                }
            }
        }

        // Paid events are passed on to the revenue hook, and any exception it throws is swallowed.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            try {
                onAdRevenuePaid.invoke(adValue)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Detaches listeners so a discarded ad no longer drives the hooks. A show that was never
     * answered gets no callback.
     */
    override fun clearAdInternal(ad: AppOpenAd?) {
        pendingShowCallback = null
        try {
            ad?.fullScreenContentCallback = null
            ad?.onPaidEventListener = null
        } catch (e: Throwable) {
        }
    }

    /**
     * Public entry that delegates to the inherited ensureLoaded.
     */
    fun reload() {
        ensureLoaded()
    }
}
