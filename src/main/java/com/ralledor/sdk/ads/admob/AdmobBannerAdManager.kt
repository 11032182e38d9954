/*
 * Shows an AdMob banner over the current activity's content root, pinned to the top or bottom, and
 * passes its load, failure, click, close, impression and paid-revenue callbacks to the inherited
 * AdTypeUtils hooks. show either unhides the existing banner or destroys it and builds, attaches
 * and loads a new AdView. hide only changes visibility, while destroy detaches and releases the
 * view. adView, isShowing and currentPosition are shared across these calls.
 */
package com.ralledor.sdk.ads.admob

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ralledor.core.entities.AdBannerPosition
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.ads.AdTypeUtils
import com.ralledor.sdk.common.core.runtime.NovaApplication

class AdmobBannerAdManager(private val unitId: String) : AdTypeUtils() {
    /**
     * The single banner this manager owns; null before the first show and after a successful
     * destroy.
     */
    private var adView: AdView? = null
    /**
     * Set true as soon as a banner is attached or unhidden, not when an ad loads, so it stays true
     * while a request is pending or after it has failed.
     */
    private var isShowing = false
    private val logTag = "AdmobBannerAdManager"
    /**
     * Last position passed to show, compared on the next call to decide whether the banner can be
     * reused.
     */
    private var currentPosition: AdBannerPosition =
        AdBannerPosition.BOTTOM

    fun show(activity: Activity, adParams: AdParams) {
        // Returns before any state changes, so currentPosition is not updated on a background
        // call.
        if (NovaApplication.isEnterBack) {
            mdebug("$logTag - show: app is in background, skip")
            return
        }

        // Compared before the overwrite below: a banner shown at BOTTOM and then requested at TOP
        // gives false, so it is destroyed and rebuilt with top gravity.
        val samePosition = currentPosition == adParams.position
        currentPosition = adParams.position

        // If the banner is already attached to this activity's content root at this position, it
        // is only made visible again, with no new request. Otherwise it is destroyed and a new
        // banner is built.
        adView?.let { banner ->
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            if (banner.parent == root && samePosition) {
                banner.visibility = View.VISIBLE
                isShowing = true
                mdebug("$logTag - show: Banner made visible for unitId=$unitId")
                return
            } else {
                destroy()
            }
        }

        try {
            val adView = AdView(activity).apply {
                adUnitId = unitId
                setAdSize(AdSize.BANNER)
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        mdebug("$logTag - onAdLoaded for unitId=$unitId")
                        val info = createEventInfo()
                        // The two trailing arguments are always passed as fixed zeros.
                        this@AdmobBannerAdManager.onAdLoaded(info, 0, 0.0)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        mdebug("$logTag - onAdFailedToLoad for unitId=$unitId, error=${error.message}")
                        // This event carries none of the ad-source fields that createEventInfo
                        // fills in, and a failed load leaves the view attached and isShowing true.
                        onAdLoadFailed(AdEventInfo(AdMediation.ADMOB,AdType.BANNER,unitId), 0, error.code, error.message)
                    }

                    override fun onAdOpened() {
                        mdebug("$logTag - onAdOpened for unitId=$unitId")
                    }

                    override fun onAdClicked() {
                        mdebug("$logTag - onAdClicked for unitId=$unitId")
                        this@AdmobBannerAdManager.onAdClicked(createEventInfo())
                    }

                    override fun onAdClosed() {
                        mdebug("$logTag - onAdClosed for unitId=$unitId")
                        onAdViewClosed(createEventInfo())
                    }

                    override fun onAdImpression() {
                        mdebug("$logTag - onAdImpression for unitId=$unitId")
                        val info = createEventInfo()
                        this@AdmobBannerAdManager.onAdImpression(info)
                        // One impression produces two reports, an impression and a display, that
                        // share the same info object.
                        onAdDisplayed(info)
                    }

                    // Reads the AdView's responseInfo at call time, so the fields describe the
                    // adapter that served the latest ad. A missing source name becomes an empty
                    // string, and every other missing field becomes "unknown".
                    private fun createEventInfo(): AdEventInfo {
                        return AdEventInfo(AdMediation.ADMOB, AdType.BANNER, unitId).apply {
                            adNetworkName = responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""
                            dspId = responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown"
                            dspName = responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown"
                            creativeId = responseInfo?.loadedAdapterResponseInfo?.adSourceId ?: "unknown"
                        }
                    }
                }

                setOnPaidEventListener { adValue ->
                    try {
                        // Micros are divided by one million to give currency units (for example,
                        // 1500 micros gives 0.0015) and then passed through the inherited
                        // changeRevenue before conversion to Double.
                        val valueUsd = changeRevenue(adValue.valueMicros / 1e6).toDouble()
                        // Any precision constant not listed here is labelled "Invalid".
                        val precision = when (adValue.precisionType) {
                            AdValue.PRECISION_ESTIMATED -> "ESTIMATED"
                            AdValue.PRECISION_PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
                            AdValue.PRECISION_PRECISE -> "PRECISE"
                            AdValue.PRECISION_UNKNOWN -> "UNKNOWN"
                            else -> "Invalid"
                        }
                        // The same three values go out under two key schemes, and both maps are
                        // handed to onAdRevenuePaid.
                        val bundle = mapOf(
                            "ad_revenue" to valueUsd,
                            "ad_revenue_currency" to adValue.currencyCode,
                            "ad_precision_type" to precision
                        )
                        val eventDataMap = mapOf(
                            "value" to valueUsd,
                            "currency" to adValue.currencyCode,
                            "precisionType" to precision
                        )
                        val info = AdEventInfo(AdMediation.ADMOB, AdType.BANNER, unitId)
                        info.apply {
                            adNetworkName = responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""
                            dspId = responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId ?: "unknown"
                            dspName = responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceName ?: "unknown"
                            creativeId = responseInfo?.loadedAdapterResponseInfo?.adSourceId ?: "unknown"
                        }.also {
                            // Assigned to the inherited eventInfo before onAdRevenuePaid runs, so
                            // it is already set during that call.
                            eventInfo = it
                        }
                        onAdRevenuePaid(
                            valueUsd,
                            adValue.currencyCode,
                            bundle,
                            eventDataMap
                        )
                    } catch (t: Throwable) {
                        // Errors in revenue reporting are logged and swallowed inside the SDK
                        // callback.
                        Log.e(logTag, "Revenue event exception: ${t.message}")
                    }
                }

                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // TOP anchors the banner to the top, and every other position anchors it to
                    // the bottom, always at full width with wrapped height.
                    gravity = when (adParams.position) {
                        AdBannerPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    }
                }
            }

            // Stored before attaching and loading, so if addView or loadAd throws, a later destroy
            // can still release this view.
            this.adView = adView

            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            root.addView(adView)

            // Loading is asynchronous, and its result arrives only through the listener above.
            adView.loadAd(AdRequest.Builder().build())

            isShowing = true
            mdebug("$logTag - show: Banner added to ${adParams.position} for unitId=$unitId")
        } catch (throwable: Throwable) {
            Log.e(logTag, "show failed: ${throwable.message}")
            throwable.printStackTrace()
        }
    }

    fun hide() {
        try {
            adView?.apply {
                // The view stays attached and loaded, so a later show on the same activity at the
                // same position just unhides it without a new request.
                visibility = View.GONE
                isShowing = false
                mdebug("$logTag - hide: Banner hidden for unitId=$unitId")
            }
        } catch (throwable: Throwable) {
            Log.e(logTag, "hide failed: ${throwable.message}")
        }
    }

    fun destroy() {
        try {
            adView?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                it.destroy()
            }
            // If removeView or destroy throws, these resets are skipped and adView keeps the old
            // view.
            adView = null
            isShowing = false
            mdebug("$logTag - destroy: Banner destroyed for unitId=$unitId")
        } catch (throwable: Throwable) {
            Log.e(logTag, "destroy failed: ${throwable.message}")
        }
    }

    /**
     * Reports the local flag only, not whether an ad has actually loaded.
     */
    fun isAdShowing(): Boolean = isShowing
}
