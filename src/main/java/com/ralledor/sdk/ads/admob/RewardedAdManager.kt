/*
 * Loads and shows AdMob rewarded ads for the shared ad-manager base class. loadOnce turns the
 * callback-based RewardedAd.load into a cancellable suspend call that resumes once, with the ad or
 * null, and reports latency or errors through the base hooks. showAd stores a one-shot result
 * callback in pendingShowCallback. The reward listener and the full-screen callbacks from
 * attachCallbacks all report through that field, so whichever fires first decides the caller's
 * result. clearAdInternal drops that callback and the ad's listeners.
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
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

class RewardedAdManager(
    application: Application,
    unitId: String,
    adTtlMs: Long = 60L * 60L * 1000L
) : BaseAdManager<RewardedAd>(
    application = application,
    mediation = AdMediation.ADMOB,
    adType = AdType.REWARDED,
    unitId = unitId,
    adTtlMs = adTtlMs
) {
    override val logTag: String = "RewardedAdManager"

    /**
     * Set at the start of showAd and used for both the verification options and the show call.
     */
    private var currentShowingAd: RewardedAd? = null

    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String) -> Unit)? = null

    override suspend fun loadOnce(attempt: Int): RewardedAd? = suspendCancellableCoroutine { continuation ->
        val completed = AtomicBoolean(false)
        val startTime = SystemClock.elapsedRealtime()
        // Snapshot so that time spent in the background during this load can be subtracted from
        // the latency.
        val backgroundAtStart = backgroundDurationMs

        try {
            val request = AdRequest.Builder().build()
            RewardedAd.load(application, unitId, request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    if (completed.getAndSet(true)) return
                    if (continuation.isActive) {
                        continuation.resume(ad)
                        // Report load success with latency metrics (background time excluded)
                        runCatching {
                            val endTime = SystemClock.elapsedRealtime()
                            val bgDelta = backgroundDurationMs - backgroundAtStart
                            // The network name falls back to an empty string, while the three
                            // source fields fall back to "unknown".
                            val loadedNetwork = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                            val adSourceInstanceId = ad.responseInfo.loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown"
                            val adSourceInstanceName = ad.responseInfo.loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown"
                            val adSourceId = ad.responseInfo.loadedAdapterResponseInfo?.adSourceId ?: "unknown"
                            // Example: start 1000 ms, end 4500 ms, background grew by 2000 ms,
                            // giving (4500-1000-2000)/1000 = 1.5 s; max clamps a negative result
                            // to 0.
                            val totalLatency = max(0.0, (endTime - startTime - bgDelta) / 1000.0)
                            onLoadSuccess.invoke(
                                loadedNetwork,
                                adSourceInstanceId,
                                adSourceInstanceName,
                                adSourceId,
                                attempt,
                                totalLatency
                            )
                        }
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (completed.getAndSet(true)) return
                    // Resuming with null tells the caller this attempt failed; the SDK code and
                    // message go to onLoadFailed.
                    if (continuation.isActive) continuation.resume(null)
                    runCatching { onLoadFailed.invoke(attempt, error.code, error.message) }
                }
            })
        } catch (e: Throwable) {
            if (!completed.getAndSet(true)) {
                if (continuation.isActive) continuation.resume(null)
                // Uses -1 as the error code when the load call itself throws.
                runCatching { onLoadFailed.invoke(attempt, -1, e.message) }
            }
        }

        // Cancellation only marks completion, so later SDK callbacks return early and never resume
        // a cancelled continuation.
        continuation.invokeOnCancellation {
            // 仅标记完成，避免后续回调重复恢复
            completed.set(true)
        }
    }

    override fun showAd(
        activity: Activity,
        ad: RewardedAd,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    ) {
        currentShowingAd = ad

        val once = AtomicBoolean(false)
        // Wrapping the callback lets it fire once. If the reward arrives first, the later
        // dismissal's false result is swallowed.
        pendingShowCallback = { success, err, msg ->
            if (!once.getAndSet(true)) {
                callback(success, err, msg)
            }
        }

        try {

        // The role id, or an empty string, is sent with customerData for server-side reward
        // verification.
        val userId=AdapterUtil.getSdkCore()?.currentGameRole?.roleId?: ""
            // 设置服务端验证选项
            val options = ServerSideVerificationOptions.Builder()
                .setCustomData(customerData)
                .setUserId(userId)
                .build()
            currentShowingAd?.setServerSideVerificationOptions(options)

            // The reward listener reports success but leaves pendingShowCallback in place; the
            // dismissal callback clears it afterwards.
            currentShowingAd?.show(activity) { rewardItem ->
                // 在奖励回调中触发 onAdRewarded
                runCatching { onAdRewarded.invoke(rewardItem.amount, rewardItem.type) }
                // 默认认为拿到奖励即成功回调
                pendingShowCallback?.invoke(true, AdErrorType.NoError, "User earned the reward")
            }

        } catch (e: Throwable) {
            Log.e(logTag, "showAd exception: ${e.message}")
            pendingShowCallback?.invoke(false, AdErrorType.InternalError, e.message ?: "Unknown error")
            pendingShowCallback = null
        }
    }

    override fun attachCallbacks(ad: RewardedAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                runCatching { onDisplayed.invoke() }
            }

            override fun onAdDismissedFullScreenContent() {
                runCatching { onAdClosed.invoke() }
                // Reaches the caller only if no reward was reported first, giving a false result
                // with NoError.
                pendingShowCallback?.invoke(false, AdErrorType.NoError, "User closed ad without reward")
                pendingShowCallback = null
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                runCatching { onDisplayFailed.invoke(error) }
                // Show failures map to MediationError with the SDK's message, then the pending
                // callback is released.
                pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message)
                pendingShowCallback = null
            }

            override fun onAdClicked() {
                runCatching { onAdClicked.invoke() }
            }

            override fun onAdImpression() {
                runCatching { onAdImpression.invoke() }
            }
        }

        ad.setOnPaidEventListener { adValue ->
            runCatching { onAdRevenuePaid.invoke(adValue) }
        }
    }

    override fun clearAdInternal(ad: RewardedAd?) {
        // Once this is null, later reward or dismissal events no longer reach the caller's
        // callback.
        pendingShowCallback = null
        runCatching {
            // Wrapped in runCatching so that a failure while detaching listeners does not escape
            // the clear.
            ad?.fullScreenContentCallback = null
            ad?.setOnPaidEventListener(null)
        }
    }

    override fun canClearWhileShowing(): Boolean = false

    /**
     * Public trigger that delegates to ensureLoaded in the base class.
     */
    fun reload() {
        ensureLoaded()
    }
}
