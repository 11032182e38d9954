// Stand-in for Play services advertising id (not served here): one random id per process, tracking not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val id = UUID.randomUUID().toString()
    fun getAdvertisingIdInfo(context: Context) = Info(id, false)
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
