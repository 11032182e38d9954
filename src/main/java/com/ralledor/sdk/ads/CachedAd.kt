package com.ralledor.sdk.ads

import android.os.SystemClock

/**
 * A loaded ad in a manager's queue; loadedAt is on the elapsedRealtime clock.
 */
class CachedAd<T>(val ad: T) {
    val loadedAt = SystemClock.elapsedRealtime()

    var callbacksAttached = false
}
