/*
 * Bridges one MAX app-open load attempt to a suspended coroutine, then forwards the ad's later
 * show-time events to its manager. Whichever of onAdLoaded or onAdLoadFailed arrives first claims
 * the shared completed flag and resumes the continuation with the ad instance or null; any later
 * load callback returns at once. After a load, the same listener stays attached, so display,
 * click, hide and display-failure events reach the manager's callbacks. Hide or display failure
 * settles the manager's pending show callback and clears it. Each manager callback runs inside a
 * try block, so an exception from a handler is swallowed.
 */
package com.ralledor.sdk.ads.max

import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ralledor.core.entities.AdErrorType
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

internal class MaxAppOpenAdLoadListener(
    private val completed: AtomicBoolean,
    private val cont: CancellableContinuation<MaxAppOpenAd?>,
    private val instance: MaxAppOpenAd,
    private val localStartedAt: Long,
    private val manager: MaxAppOpenAdManager,
    private val localBackgroundSnapshot: Long,
    private val attempt: Int
) : MaxAdListener {

    override fun onAdLoaded(maxAd: MaxAd) {
        // getAndSet lets only one load callback complete; a duplicate or racing callback returns
        // without resuming a second time.
        if (completed.getAndSet(true)) return
        // If the continuation was already cancelled, the loaded ad is not handed over, and no
        // timing or success callback runs.
        if (!cont.isActive) return

        try {
            instance.setListener(this)
        } catch (_: Throwable) {
        }

        cont.resume(instance) { }

        // Load time excluding the time the app spent in background
        val now = SystemClock.elapsedRealtime()
        // Example: the load started at 10,000 ms and now is 16,000 ms, while background time grew
        // from 2,000 to 5,000 ms, so 6,000 − 3,000 = 3,000 ms, which is 3.0 s.
        val elapsedWithoutBg = (now - localStartedAt) -
                (manager.backgroundDurationMs - localBackgroundSnapshot)
        // The result is clamped to 0.0 when the background delta exceeds the wall-clock span.
        val loadTimeSec = max(0.0, elapsedWithoutBg.toDouble() / 1000.0)
        manager.logd("${manager.logTag} - onAdLoaded for unitId=${manager.unitId}, loadTime=${loadTimeSec}s")

        try {
            manager.onLoadSuccess.invoke(maxAd, attempt, loadTimeSec)
        } catch (_: Throwable) {
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        if (completed.getAndSet(true)) return
        manager.logd(
            "${manager.logTag} - onAdLoadFailed called for unitId=${manager.unitId}, errorCode=${error.code}, errorMessage=${error.message}"
        )
        try {
            manager.onLoadFailed.invoke(error, attempt, error.code, error.message)
        } catch (_: Throwable) {
        }
        // The failed instance is released, as a retry builds a new one.
        runCatching { instance.destroy() }
        // The failure callback and destroy still run when the continuation is no longer active;
        // only the resume is skipped.
        if (!cont.isActive) return
        cont.resume(null) { }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        try {
            manager.onDisplayed.invoke(maxAd)
        } catch (_: Throwable) {
        }
    }

    override fun onAdHidden(maxAd: MaxAd) {
        try {
            manager.onAdClosed.invoke()
        } catch (_: Throwable) {
        }
        // Closing the ad reports success to the waiting show call; nulling it afterwards means it
        // is reported only once.
        manager.pendingShowCallback?.invoke(true, AdErrorType.NoError, "User closed ad")
        manager.pendingShowCallback = null
    }

    override fun onAdClicked(maxAd: MaxAd) {
        try {
            manager.onAdClicked.invoke()
        } catch (_: Throwable) {
        }
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        try {
            manager.onDisplayFailed.invoke(maxAd, error)
        } catch (_: Throwable) {
        }
        manager.pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message ?: "Show failed")
        manager.pendingShowCallback = null
    }
}
