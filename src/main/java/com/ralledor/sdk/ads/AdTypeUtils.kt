package com.ralledor.sdk.ads

import com.ralledor.core.SdkContext
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.tracking.TrackingKit
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Reports an ad's load, show and revenue events to the analytics logs.
 */
open class AdTypeUtils {
    /**
     * The ad being shown; paid revenue is reported with it.
     */
    var eventInfo: AdEventInfo? = null

    fun onAdLoaded(info: AdEventInfo, attempt: Int, loadTime: Double) = log("sdkAdLoaded", info, "attempt" to attempt, "load_time" to loadTime)

    fun onAdLoadFailed(info: AdEventInfo, code: Int, subCode: Int, message: String) =
        log("sdkAdLoadFailed", info, "code" to code, "sub_code" to subCode, "message" to message)

    fun onAdDisplayed(info: AdEventInfo) = log("sdkAdDisplayed", info)

    fun onAdDisplayFailed(info: AdEventInfo, code: Int, message: String) = log("sdkAdDisplayFailed", info, "code" to code, "message" to message)

    fun onAdClicked(info: AdEventInfo) = log("sdkAdClicked", info)

    fun onAdImpression(info: AdEventInfo) = log("sdkAdImpression", info)

    fun onAdViewClosed(info: AdEventInfo) = log("sdkAdClosed", info)

    fun onAdRewarded(info: AdEventInfo, amount: Int, type: String) = log("sdkAdRewarded", info, "reward_amount" to amount, "reward_type" to type)

    /**
     * Logged with eventInfo, then sent to the engine's ad-revenue logs (Adjust, Facebook, Firebase "ad_impression").
     */
    fun onAdRevenuePaid(revenue: Double, currency: String, impressionParam: Map<String, Any>, impressionData: Map<String, Any>) {
        val info = eventInfo ?: return
        log("sdkAdRevenuePaid", info, *impressionParam.toList().toTypedArray())
        runCatching {
            val engine = SdkContext.engine
            engine.adjustLogAdRevenue(info.mediation.platform, revenue, currency, info.adNetworkName, info.adNetworkPlacement, info.unitId, info.customerDataStr)
            engine.facebookLogAdRevenue(revenue, currency)
            engine.firebaseLogEvent("ad_impression", impressionData)
        }
    }

    /**
     * Revenue rounded half-up to 6 decimals; a NaN or infinite value counts as 0.
     */
    fun changeRevenue(d: Double): BigDecimal = if (d.isFinite()) BigDecimal.valueOf(d).setScale(6, RoundingMode.HALF_UP) else BigDecimal.ZERO

    /**
     * Sends one ad event to TD; a failing log never breaks the ad flow.
     */
    private fun log(name: String, info: AdEventInfo, vararg extra: Pair<String, Any>) {
        runCatching { SdkContext.analytics.logEvent(name, mapOf(
            "mediation" to info.mediation.platform, "ad_type" to info.adType.name, "unit_id" to info.unitId,
            "network_name" to info.adNetworkName, "network_placement" to info.adNetworkPlacement, "dsp_id" to info.dspId,
            "dsp_name" to info.dspName, "creative_id" to info.creativeId, "placement" to info.gamePlacement,
            "customer_data" to info.customerDataStr, "start_time" to info.startTime
        ) + extra, TrackingKit.TD) }
    }
}
