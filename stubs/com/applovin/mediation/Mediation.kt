// Stand-in for AppLovin MAX mediation types (not served here): ad, error, format, reward and listeners.
package com.applovin.mediation

import android.app.Activity
import com.applovin.sdk.AppLovinSdkUtils

enum class MaxAdFormat(val label: String) {
    BANNER("BANNER"), INTERSTITIAL("INTER"), APP_OPEN("APPOPEN"), REWARDED("REWARDED");
    // Adaptive banner size in dp: 90 high on screens 728 dp wide or more, else 50.
    fun getAdaptiveSize(activity: Activity) =
        activity.resources.configuration.screenWidthDp.let { AppLovinSdkUtils.Size(it, if (it >= 728) 90 else 50) }
}

/**
 * Network, revenue and creative are fixed values here, while a real MAX ad reports those of the
 * network that served it.
 */
class MaxAd(val adUnitId: String, val format: MaxAdFormat) {
    val networkName = "Stub Network"
    val revenue = 0.0015
    val revenuePrecision = "estimated"
    var placement: String? = null
        internal set
    val creativeId: String? = "stub-creative-1"
    val dspName: String? = null
    val dspId: String? = null
}

class MaxError(val code: Int, val message: String)
class MaxReward(val label: String, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(maxAd: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(maxAd: MaxAd)
    fun onAdHidden(maxAd: MaxAd)
    fun onAdClicked(maxAd: MaxAd)
    fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(maxAd: MaxAd)
    fun onAdCollapsed(maxAd: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(maxAd: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener { fun onAdRevenuePaid(maxAd: MaxAd) }
