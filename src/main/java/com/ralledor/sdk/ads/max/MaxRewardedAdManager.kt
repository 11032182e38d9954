/*
 * Loads MAX rewarded ads by suspending on the shared instance for the unit id until its listener
 * reports a load or a failure, and passes each event to the base's reporting callbacks. The same
 * listener object keeps serving the ad after the load resumes, for display, click, reward, hide
 * and failure events. A show stores a once-only wrapper around the caller's callback: the reward
 * answers with success, and any later answer from hide or display failure is swallowed.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * MAX rewarded ads. A show succeeds once the reward is earned; a close without it fails, and the caller hears once.
 * The SDK keeps one instance per unit id, which may sit in the queue twice, so a cleared entry is not destroyed.
 */
class MaxRewardedAdManager(application: Application, var unitId: String) :
    BaseAdManager<MaxRewardedAd>(application, adType = AdType.REWARDED, unitId = unitId) {
    override val logTag = "[Nova] MaxRewardedAdManager"

    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String?) -> Unit)? = null

    override suspend fun loadOnce(attempt: Int): MaxRewardedAd? = withContext(Dispatchers.Main.immediate) {
        val ad = MaxRewardedAd.getInstance(unitId, application)
        suspendCancellableCoroutine { cont ->
            val done = AtomicBoolean(false)
            val startedAt = SystemClock.elapsedRealtime()
            val backgroundAtStart = backgroundDurationMs
            // A cancelled wait sets done, so a load result arriving later is dropped.
            cont.invokeOnCancellation { done.set(true) }
            ad.setListener(object : MaxRewardedAdListener {
                override fun onAdLoaded(maxAd: MaxAd) {
                    // The continuation resumes first, and the success is reported after it.
                    if (done.getAndSet(true) || !cont.isActive) return
                    cont.resume(ad) {}
                    // Load time leaves out time the app spent in background during the wait. For a
                    // start at 10,000 ms, a load at 14,500 ms and a background total that grew
                    // from 2,000 to 3,000 ms, the result is (14,500 − 10,000 − 1,000) / 1000 = 3.5
                    // s. max keeps it from going below 0.
                    val loadTimeSec = max(0.0, (SystemClock.elapsedRealtime() - startedAt - (backgroundDurationMs - backgroundAtStart)) / 1000.0)
                    runCatching { onLoadSuccess(maxAd, attempt, loadTimeSec) }
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    if (done.getAndSet(true)) return
                    runCatching { onLoadFailed(error, attempt, error.code, error.message) }
                    if (cont.isActive) cont.resume(null) {}
                }

                override fun onAdDisplayed(maxAd: MaxAd) {
                    runCatching { onDisplayed(maxAd) }
                }

                override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
                    runCatching { onAdRewarded(reward.amount, reward.label) }
                    // Success is answered here, so the later onAdHidden call with false is dropped
                    // by the once wrapper.
                    pendingShowCallback?.invoke(true, AdErrorType.NoError, "User earned the reward")
                }

                override fun onAdHidden(maxAd: MaxAd) {
                    runCatching { onAdClosed() }
                    pendingShowCallback?.invoke(false, AdErrorType.NoError, "User closed ad without reward")
                    // Cleared after the hide, so a later event from the shared instance finds no
                    // callback.
                    pendingShowCallback = null
                }

                override fun onAdClicked(maxAd: MaxAd) {
                    runCatching { onAdClicked() }
                }

                override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                    runCatching { onDisplayFailed(maxAd, error) }
                    pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message)
                    pendingShowCallback = null
                }
            })
            ad.setRevenueListener { runCatching { onAdRevenuePaid(it) } }
            ad.loadAd()
        }
    }

    override fun showAd(activity: Activity, ad: MaxRewardedAd, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String?) -> Unit) {
        val once = AtomicBoolean(false)
        // Only the first of reward, hide or display failure reaches the caller.
        pendingShowCallback = { ok, type, msg -> if (!once.getAndSet(true)) callback(ok, type, msg) }
        ad.showAd(adParams.placement, customerData, activity)
    }
}
