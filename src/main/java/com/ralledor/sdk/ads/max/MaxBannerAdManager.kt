/*
 * Shows one MAX banner for a fixed unit id inside the activity's content root and feeds the SDK's
 * banner events into the shared AdTypeUtils reporting. show reuses the current view when it sits
 * in the same root at the same position. Otherwise it destroys that view, builds a new MaxAdView
 * with a listener, revenue listener, custom data, size and gravity, then attaches it and starts
 * the load. hide only changes visibility, while destroy detaches and releases the view; isShowing
 * follows these calls, not load results. Listener callbacks build an AdEventInfo from the MaxAd
 * and pass it to the base-class handlers.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.ralledor.core.entities.AdBannerPosition
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.ads.AdTypeUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication

class MaxBannerAdManager(private val unitId: String) : AdTypeUtils(), MaxAdViewAdListener {

    /**
     * The single banner view owned here; null before the first show and after destroy.
     */
    private var adView: MaxAdView? = null

    private val logTag = "[Nova] MaxBannerAdManager"
    /**
     * Position of the last show request, compared with the next request to decide on reuse; starts
     * at BOTTOM.
     */
    private var currentPosition: AdBannerPosition = AdBannerPosition.BOTTOM

    /**
     * Set true by show even before the load finishes, and set false by hide and destroy;
     * isAdShowing returns it.
     */
    private var isShowing: Boolean = false

    fun show(activity: Activity, position: AdBannerPosition, height: Int, customerData: String) {
        // While the app is flagged as in background, nothing is built or changed, including the
        // stored position.
        if (NovaApplication.isEnterBack) {
            mdebug("$logTag - show: app is in background, skip")
            return
        }
        // Compared before currentPosition is overwritten, so the reuse check sees the previous
        // request's position.
        val samePosition = currentPosition == position
        currentPosition = position
        val existingView = adView
        if (existingView != null) {
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            // Under the same content root at the same position, the view is only made visible
            // again, with no new load. Otherwise it is destroyed and a new view is built below.
            if (existingView.parent == rootView && samePosition) {
                existingView.visibility = View.VISIBLE
                isShowing = true
                mdebug("$logTag - show: Banner made visible for unitId=$unitId")
                return
            } else {
                // destroy clears adView and isShowing before the replacement view is built below.
                destroy()
            }
        }
        try {
            val maxAdView = MaxAdView(unitId, MaxAdFormat.BANNER).also { view ->
                view.setListener(this)
                view.setRevenueListener { ad ->
                    try {
                        // The SDK revenue passes through changeRevenue from the base class and is
                        // then reported as USD.
                        val revenue = changeRevenue(ad.revenue).toDouble()
                        val eventInfo = createAdEventInfo(ad)
                        // Customer data is looked up by unit id and falls back to an empty string
                        // when sdkCore is null or returns null.
                        val customer = AdapterUtil.sdkCore?.getAdCustomerData(eventInfo.unitId, "") ?: ""
                        eventInfo.customerDataStr = customer
                        this.eventInfo = eventInfo
                        onAdRevenuePaid(
                            revenue,
                            "USD",
                            mapOf("ad_precision_type" to ad.revenuePrecision),
                            mapOf(
                                "ad_platform" to "appLovin",
                                "ad_source" to ad.networkName,
                                "ad_unit_name" to ad.adUnitId,
                                "ad_format" to ad.format.label,
                                "value" to revenue,
                                "currency" to "USD"
                            )
                        )
                    } catch (e: Throwable) {
                        // Failures in revenue reporting are only logged and go no further than
                        // this listener.
                        Log.e(logTag, "Revenue event exception: ${e.message}")
                    }
                }
                view.setCustomData(customerData)
                // A height of zero or less selects the adaptive banner height for this activity,
                // converted from dp to pixels; a positive height is used unchanged as pixels.
                val resolvedHeight = if (height <= 0) {
                    val adaptive = MaxAdFormat.BANNER.getAdaptiveSize(activity)
                    dpToPx(activity, adaptive.height)
                } else {
                    height
                }

                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    resolvedHeight
                ).apply {
                    gravity = when (position) {
                        AdBannerPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        AdBannerPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        // UNKNOWN is placed at the bottom, the same as BOTTOM.
                        AdBannerPosition.UNKNOWN -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    }
                }

                view.layoutParams = layoutParams
                view.setBackgroundColor(Color.TRANSPARENT)
            }

            // adView is stored before the view is attached and loaded, so if a later step throws,
            // adView stays set and destroy can still release it.
            adView = maxAdView

            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            rootView.addView(maxAdView)

            // The load starts only after the view is attached; isShowing turns true right away,
            // not in onAdLoaded.
            maxAdView.loadAd()
            isShowing = true
            mdebug("$logTag - show: Banner added to $position for unitId=$unitId")

        } catch (e: Throwable) {
            // Any exception while building, attaching or loading is logged, and show returns
            // without rethrowing.
            Log.e(logTag, "show failed: ${e.message}")
            e.printStackTrace()
        }
    }

    fun hide() {
        try {
            adView?.let {
                // GONE leaves the view attached, so a later show at the same position in the same
                // root makes it visible again without a reload.
                it.visibility = View.GONE
                isShowing = false
                mdebug("$logTag - hide: Banner hidden for unitId=$unitId")
            }
        } catch (e: Throwable) {
            Log.e(logTag, "hide failed: ${e.message}")
        }
    }

    fun destroy() {
        try {
            adView?.let { view ->
                val parent = view.parent as? ViewGroup
                parent?.removeView(view)
                view.setListener(null)
                view.setRevenueListener(null)
                view.destroy()
            }
            adView = null
            isShowing = false
            mdebug("$logTag - destroy: Banner destroyed for unitId=$unitId")
        } catch (e: Throwable) {
            Log.e(logTag, "destroy failed: ${e.message}")
        }
    }

    fun isAdShowing(): Boolean = isShowing

    override fun onAdLoaded(maxAd: MaxAd) {
        mdebug("$logTag - onAdLoaded for unitId=$unitId, network=${maxAd.networkName}")
        // Banner loads always report attempt 0 and a load time of 0.0, because no timing is
        // tracked here.
        onAdLoaded(createAdEventInfo(maxAd), 0, 0.0)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        mdebug("$logTag - onAdLoadFailed for unitId=$unitId, error=${error.message}")
        // The failure callback carries no MaxAd, so the event info holds only the mediation, type
        // and unit id.
        val eventInfo = AdEventInfo(AdMediation.APPLOVIN_MAX, AdType.BANNER, unitId)
        onAdLoadFailed(eventInfo, 0, error.code, error.message)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        mdebug("$logTag - onAdDisplayed for unitId=$unitId")
        onAdDisplayed(createAdEventInfo(maxAd))
    }

    override fun onAdHidden(maxAd: MaxAd) {
        // Hide, expand and collapse are only logged and do not reach the base class.
        mdebug("$logTag - onAdHidden for unitId=$unitId")
    }

    override fun onAdClicked(maxAd: MaxAd) {
        mdebug("$logTag - onAdClicked for unitId=$unitId")
        onAdClicked(createAdEventInfo(maxAd))
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        mdebug("$logTag - onAdDisplayFailed for unitId=$unitId, error=${error.message}")
        onAdDisplayFailed(createAdEventInfo(maxAd), error.code, error.message)
    }

    override fun onAdExpanded(maxAd: MaxAd) {
        mdebug("$logTag - onAdExpanded for unitId=$unitId")
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
        mdebug("$logTag - onAdCollapsed for unitId=$unitId")
    }

    private fun dpToPx(activity: Activity, dp: Int): Int {
        val density = activity.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel: 50 dp at density 2.75 gives
        // 137.5 + 0.5 = 138.0, so 138 px.
        return (dp * density + 0.5f).toInt()
    }

    private fun createAdEventInfo(ad: MaxAd): AdEventInfo {
        return AdEventInfo(AdMediation.APPLOVIN_MAX, AdType.BANNER, unitId).apply {
            // A missing network name or placement becomes an empty string, while a missing
            // creative id or DSP field becomes "unknown".
            adNetworkName = ad.networkName.orEmpty()
            adNetworkPlacement = ad.placement.orEmpty()
            creativeId = ad.creativeId ?: "unknown"
            dspName = ad.dspName ?: "unknown"
            dspId = ad.dspId ?: "unknown"
        }
    }
}
