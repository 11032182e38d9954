/*
 * Turns an ad request into a customer-data string for the given AdType, or into a rejection that
 * names why the ad cannot be shown. prepareAdCustomerData is the only entry point and returns a
 * Promise. App-open ads are held back until enough time has passed since the first SDK init time
 * stored in SdkContext.localStorage. Interstitial and banner ads pass straight through, and
 * rewarded ads first need a logged-in player, role, server and game role. Each successful branch
 * Base64-encodes AdCustomerData(unitId, extensionParam).toString() with SdkContext.toolFunctions,
 * and every other AdType is refused.
 */
package com.ralledor.core

import com.ralledor.core.entities.AdCustomerData
import com.ralledor.core.entities.AdType
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise

class AdShowHandler(httpEngine: RestfulHttpEngine) : ApiClientBase(httpEngine) {
    companion object {
        @JvmStatic
        fun prepareAdCustomerData(extensionParam: String, adType: AdType, unitId: String): Promise<String> {
            val out = Promise<String>()
            when (adType) {
                AdType.APPOPEN -> {
                    try {
                        val localStorage = SdkContext.localStorage
                        val firstInitTime = localStorage.getString("firstInitTime")
                        // A missing value reads as empty and becomes 0, which the next check
                        // rejects as not initialized. A non-numeric value makes toLong throw, and
                        // the catch below turns that into an InternalError rejection.
                        val started = if (firstInitTime.isEmpty()) 0L else firstInitTime.toLong()
                        if (started <= 0L) {
                            // This path returns a separate rejected promise rather than out, so
                            // out is left unsettled here.
                            return Promise.rejectedPromise<String>(AdErrorReason("SdkNotInitialized", " Please initialize the SDK first."))
                        }
                        val limitTimes = localStorage.getString("appOpenAdLimitTimes")
                        // Without a stored limit the wait defaults to 3600, in the same units as
                        // Clock.now() minus the stored start.
                        val limitSec = if (limitTimes.isEmpty()) 3600L else limitTimes.toLong()
                        val nowSec = Clock.now()
                        val elapsed = nowSec - started
                        // The comparison is strict: with started 1000 and limit 3600, now 4600
                        // gives elapsed 3600 and is rejected, while now 4601 resolves.
                        if (elapsed > limitSec) {
                            val custom = AdCustomerData(unitId, extensionParam).toString()
                            // If toolFunctions is null the promise still resolves, with the
                            // literal NoValue instead of an encoded string.
                            out.resolve(SdkContext.toolFunctions?.encodeBase64(custom) ?: "NoValue")
                        } else {
                            out.reject(
                                AdErrorReason(
                                    "LimitAccess", "The scheduled display time has not arrived. currentStepTimestamp:" + elapsed + " (" + limitSec + ")"
                                )
                            )
                        }
                    } catch (e: Exception) {
                        out.reject(AdErrorReason("InternalError", "Show AD failed for " + e.toString()))
                    }
                }
                AdType.INTERSTITIAL, AdType.BANNER -> {
                    val custom = AdCustomerData(unitId, extensionParam).toString()
                    out.resolve(SdkContext.toolFunctions?.encodeBase64(custom) ?: "NoValue")
                }
                AdType.REWARDED -> {
                    // Checks run in this order, and the first empty field decides the message. The
                    // chain continues only when player id, role id, server id and gameRole are all
                    // present.
                    val readyPlayer = if (SdkContext.getCurrentPlayerId().isEmpty()) {
                        Promise.rejectedPromise<Unit>(Throwable("Show AD failed for current player is empty"))
                    } else if (SdkContext.getCurrentRoleId().isEmpty()) {
                        Promise.rejectedPromise<Unit>(Throwable("Show AD failed for current role is empty"))
                    } else if (SdkContext.getCurrentServerId().isEmpty()) {
                        Promise.rejectedPromise<Unit>(Throwable("Show AD failed for current server id is empty"))
                    } else if (SdkContext.gameRole == null) {
                        Promise.rejectedPromise<Unit>(Throwable("Show AD failed for current game role is empty"))
                    } else {
                        Promise.resolvedPromise<Unit>(Unit)
                    }
                    // Each rejection message above is carried into a NeedMoreInfo reason; the
                    // fixed text is used only when the error has no message.
                    readyPlayer
                        .then({ _ ->
                            val custom = AdCustomerData(unitId, extensionParam).toString()
                            val encoded = SdkContext.toolFunctions?.encodeBase64(custom).orEmpty()
                            // Unlike the app-open, interstitial and banner branches, a null
                            // toolFunctions or an empty encoding rejects here instead of resolving
                            // with NoValue.
                            if (encoded.isEmpty()) {
                                out.reject(AdErrorReason("InternalError", "Show AD failed for encode base64 failed"))
                            } else {
                                out.resolve(encoded)
                            }
                        })
                        .otherwise({ err ->
                            out.reject(AdErrorReason("NeedMoreInfo", err.message ?: " Player or role not login "))
                        })
                }
                AdType.INTERSTITIAL_REWARDED, AdType.MREC, AdType.NATIVE, AdType.UNKNOWN -> {
                    out.reject(AdErrorReason("DontSupportAdType", " Don't support " + adType + " ad"))
                }
            }
            return out
        }
    }
}
