// Stand-in for AppLovin MAX ads (not served here): loadAd fills at once; showAd runs displayed, revenue, reward, then hidden on the next turn of the main loop.
package com.applovin.mediation.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

private fun invalidId(unitId: String) = MaxError(-5603, "Invalid ad unit id: '$unitId'")

// Stub-only base of MaxInterstitialAd, MaxAppOpenAd, MaxRewardedAd.
abstract class StubMaxFullscreenAd internal constructor(private val unitId: String, private val format: MaxAdFormat) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var ad = MaxAd(unitId, format)
    var isReady = false
        private set

    fun setListener(listener: MaxAdListener?) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener?) { revenueListener = listener }

    fun loadAd() {
        if (unitId.isEmpty()) return listener?.onAdLoadFailed(unitId, invalidId(unitId)) ?: Unit
        ad = MaxAd(unitId, format)
        isReady = true
        listener?.onAdLoaded(ad)
    }

    fun showAd(placement: String?, customData: String?, activity: Activity?) {
        val adListener = listener
        if (!isReady) return adListener?.onAdDisplayFailed(ad, MaxError(-24, "Ad not ready to show")) ?: Unit
        isReady = false
        ad.placement = placement
        adListener?.onAdDisplayed(ad)
        revenueListener?.onAdRevenuePaid(ad)
        if (format == MaxAdFormat.REWARDED) (adListener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward("coins", 10))
        // The player closes the ad on a later turn of the main loop.
        Handler(Looper.getMainLooper()).post { adListener?.onAdHidden(ad) }
    }

    open fun destroy() {
        isReady = false
        listener = null
        revenueListener = null
    }
}

class MaxInterstitialAd(unitId: String) : StubMaxFullscreenAd(unitId, MaxAdFormat.INTERSTITIAL)

class MaxAppOpenAd(unitId: String) : StubMaxFullscreenAd(unitId, MaxAdFormat.APP_OPEN)

// One instance per unit id, as in the real SDK, until destroyed.
class MaxRewardedAd private constructor(private val unitId: String) : StubMaxFullscreenAd(unitId, MaxAdFormat.REWARDED) {
    override fun destroy() {
        super.destroy()
        instances.remove(unitId)
    }

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()
        @Synchronized
        fun getInstance(unitId: String, context: Context) = instances.getOrPut(unitId) { MaxRewardedAd(unitId) }
    }
}

// Banner view on the application context: loadAd fills at once and reports revenue (MAX calls no display callback for banners).
@SuppressLint("ViewConstructor")
class MaxAdView(private val unitId: String, private val format: MaxAdFormat) : FrameLayout(ActivityThread.currentApplication()) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null

    fun setListener(listener: MaxAdViewAdListener?) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener?) { revenueListener = listener }
    fun setCustomData(customData: String?) {}

    fun loadAd() {
        if (unitId.isEmpty()) return listener?.onAdLoadFailed(unitId, invalidId(unitId)) ?: Unit
        val ad = MaxAd(unitId, format)
        listener?.onAdLoaded(ad)
        revenueListener?.onAdRevenuePaid(ad)
    }

    fun destroy() {
        listener = null
        revenueListener = null
    }
}
