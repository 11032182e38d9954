/*
 * Tracks the host app's lifecycle through one set of ActivityLifecycleCallbacks, registered on the
 * first onCreate call; later calls return early. Created and resumed activities become
 * ActivityUtil's current activity, and destroyed ones are dropped from it. A count of started
 * activities drives the foreground and background events sent to AdapterUtil.backgroundEvents.
 */
package com.ralledor.sdk.common.core.runtime

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ralledor.sdk.common.bridge.AdapterUtil

/**
 * Follows the host app's activities: which one is current, and whether the app is in the
 * background.
 */
object NovaApplication {
    var application: Application? = null
        private set

    @Volatile
    var isEnterBack = false
        private set

    /**
     * Number of activities between onStart and onStop; it is changed only inside the lifecycle
     * callbacks.
     */
    private var startedCount = 0

    fun onCreate(application: Application) {
        if (this.application != null) return
        this.application = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                ActivityUtil.currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                // Post-increment tests the value before adding. The first start after a background
                // period (count 0, flag set) fires onEnterForeground. The very first launch does
                // not, because isEnterBack starts false.
                if (startedCount++ == 0 && isEnterBack) {
                    isEnterBack = false
                    AdapterUtil.backgroundEvents.onEnterForeground()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                ActivityUtil.currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) {
                // Pre-decrement: when the last started activity stops (1 → 0), the app counts as
                // backgrounded and the flag is set for the next start.
                if (--startedCount == 0) {
                    isEnterBack = true
                    AdapterUtil.backgroundEvents.onEnterBackground()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                ActivityUtil.forget(activity)
            }
        })
    }
}
