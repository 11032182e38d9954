// Stand-in for Google Mobile Ads rewarded (not served here): RewardedAd, load and show run their callbacks at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StubFullScreenAd
import com.google.android.gms.ads.fakeLoad

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class ServerSideVerificationOptions {
    class Builder {
        fun setCustomData(data: String) = this
        fun setUserId(id: String) = this
        fun build() = ServerSideVerificationOptions()
    }
}

class RewardedAd private constructor() : StubFullScreenAd() {
    /**
     * Options are ignored here; the real SDK passes them to server-side reward verification
     * callbacks.
     */
    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {}
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(listener)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            fakeLoad(adUnitId, callback) { RewardedAd() }
    }
}
