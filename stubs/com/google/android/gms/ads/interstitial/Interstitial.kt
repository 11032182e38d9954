// Stand-in for Google Mobile Ads interstitial (not served here): InterstitialAd, load and show run their callbacks at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StubFullScreenAd
import com.google.android.gms.ads.fakeLoad

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor() : StubFullScreenAd() {
    fun show(activity: Activity) = present(null)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            fakeLoad(adUnitId, callback) { InterstitialAd() }
    }
}
