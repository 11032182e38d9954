package com.ralledor.sdk.common.core.runtime

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import java.lang.ref.WeakReference

object ActivityUtil {
    private var current = WeakReference<Activity>(null)

    /**
     * The activity on top; throws when the app has none.
     */
    @get:JvmName("currentActivityOrThrow")
    var currentActivity: Activity
        get() = current.get() ?: throw IllegalStateException("No current activity")
        set(value) {
            current = WeakReference(value)
        }

    fun getCurrentActivity(): Activity = currentActivity

    fun forget(activity: Activity) {
        if (current.get() === activity) current.clear()
    }

    /**
     * A spinner over the activity while the caller waits; null when the activity is going away.
     */
    fun createAndShowWaitDialog(activity: Activity): Dialog? {
        if (activity.isFinishing) return null
        return Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }
    }
}
