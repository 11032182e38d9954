// Stand-in for Google Mobile Ads app open (not served here): AppOpenAd, load and show run their callbacks at once.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StubFullScreenAd
import com.google.android.gms.ads.fakeLoad

class AppOpenAd private constructor() : StubFullScreenAd() {
    fun show(activity: Activity) = present(null)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            fakeLoad(adUnitId, callback) { AppOpenAd() }
    }
}
