// Stand-in for Google Mobile Ads (not served here): loads succeed at once, a show runs its callbacks in order and the ad closes on the next turn of the main loop.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    /**
     * Calls back synchronously with an empty adapter map; Google Mobile Ads initializes in the
     * background and reports each adapter's status.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus(emptyMap()))
    fun getVersion() = "0.0.0-stub"
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}

class RequestConfiguration {
    class Builder {
        fun setTestDeviceIds(ids: List<String>?) = this
        fun build() = RequestConfiguration()
    }
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String)
class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long) {
    object PrecisionType { const val UNKNOWN = 0; const val ESTIMATED = 1; const val PUBLISHER_PROVIDED = 2; const val PRECISE = 3 }
    companion object {
        const val PRECISION_UNKNOWN = 0; const val PRECISION_ESTIMATED = 1
        const val PRECISION_PUBLISHER_PROVIDED = 2; const val PRECISION_PRECISE = 3
    }
}

class AdapterResponseInfo(
    val adSourceName: String = "Stub Network", val adSourceId: String = "stub-source-1",
    val adSourceInstanceName: String = "Stub Instance", val adSourceInstanceId: String = "stub-instance-1",
)
class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo? = AdapterResponseInfo())

fun interface OnPaidEventListener { fun onPaidEvent(value: AdValue) }
fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(item: RewardItem) }

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdImpression() {}
}

class AdSize private constructor() { companion object { val BANNER = AdSize() } }

/**
 * Each paid event reports a fixed 1500-micro USD estimate; the real SDK reports the ad's actual
 * earnings.
 */
internal fun paid() = AdValue(AdValue.PRECISION_ESTIMATED, "USD", 1500)

// Empty unit id fails the load; otherwise the callback gets a new ad at once.
internal fun <T> fakeLoad(unitId: String, callback: AdLoadCallback<T>, make: () -> T) =
    if (unitId.isEmpty()) callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit id")) else callback.onAdLoaded(make())

// Stub-only base of RewardedAd, InterstitialAd, AppOpenAd: each ad shows once.
abstract class StubFullScreenAd internal constructor() {
    val responseInfo = ResponseInfo()
    var fullScreenContentCallback: FullScreenContentCallback? = null
    @set:JvmName("putOnPaidEventListener")
    var onPaidEventListener: OnPaidEventListener? = null
    fun setOnPaidEventListener(listener: OnPaidEventListener?) { onPaidEventListener = listener }
    private var shown = false

    internal fun present(reward: OnUserEarnedRewardListener?) {
        val cb = fullScreenContentCallback
        if (shown) return cb?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown.")) ?: Unit
        shown = true
        cb?.onAdShowedFullScreenContent()
        cb?.onAdImpression()
        onPaidEventListener?.onPaidEvent(paid())
        // Any reward is a fixed 10 coins; the real SDK gives the reward set for the ad unit.
        reward?.onUserEarnedReward(RewardItem(10, "coins"))
        // The player closes the ad on a later turn of the main loop.
        Handler(Looper.getMainLooper()).post { cb?.onAdDismissedFullScreenContent() }
    }
}

// Banner: loadAd fills at once, then reports an impression and a paid value.
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var responseInfo: ResponseInfo? = null
        private set
    private var paidListener: OnPaidEventListener? = null
    fun setAdSize(size: AdSize) {}
    fun setOnPaidEventListener(listener: OnPaidEventListener?) { paidListener = listener }

    /**
     * Fires loaded, impression and paid within the call; the real AdView loads in the background
     * and records impressions once shown.
     */
    fun loadAd(request: AdRequest) {
        if (adUnitId.isEmpty()) return adListener?.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit id")) ?: Unit
        responseInfo = ResponseInfo()
        adListener?.onAdLoaded()
        adListener?.onAdImpression()
        paidListener?.onPaidEvent(paid())
    }

    fun destroy() { adListener = null; paidListener = null }
}
