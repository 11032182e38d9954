/*
 * Wraps one ThinkingAnalyticsSDK instance set by init. Before init, every call does nothing and
 * returns null, and getDistinctId gives an empty string.
 */
package com.ralledor.sdk.track

import android.content.Context
import cn.thinkingdata.android.ThinkingAnalyticsSDK
import org.json.JSONObject

/**
 * ThinkingData (TD) analytics: events and user properties.
 */
object TDSdkManager {
    /**
     * Null until init; a later init replaces it with the shared instance for the new arguments.
     */
    private var sdk: ThinkingAnalyticsSDK? = null

    fun init(context: Context, appId: String, serverUrl: String) {
        sdk = ThinkingAnalyticsSDK.sharedInstance(context, appId, serverUrl)
    }

    fun track(eventName: String, properties: JSONObject) = sdk?.track(eventName, properties)

    fun login(accountId: String) = sdk?.login(accountId)

    fun setUserSet(properties: JSONObject) = sdk?.user_set(properties)

    fun setUserOnce(properties: JSONObject) = sdk?.user_setOnce(properties)

    fun setUserAdd(properties: JSONObject) = sdk?.user_add(properties)

    fun getDistinctId(): String = sdk?.getDistinctId() ?: ""
}
