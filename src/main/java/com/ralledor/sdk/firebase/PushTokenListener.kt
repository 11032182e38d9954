package com.ralledor.sdk.firebase

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ralledor.core.SdkContext
import com.ralledor.sdk.track.TDSdkManager
import org.json.JSONObject

/**
 * Keeps the FCM push token once its task completes, and sends it to TD as a user property.
 */
class PushTokenListener : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            Log.e("FirebaseSdk", "PushTokenListener -> fetching the push token failed: ${task.exception}")
            return
        }
        val token = task.result
        SdkContext.localStorage.setString("pushToken", token)
        TDSdkManager.setUserSet(JSONObject(mapOf("push_token" to token)))
    }
}
