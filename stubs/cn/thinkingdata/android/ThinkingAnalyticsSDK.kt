// Stand-in for ThinkingData analytics (not served here): keeps what it is sent.
package cn.thinkingdata.android

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class ThinkingAnalyticsSDK private constructor(val appId: String, val serverUrl: String) {
    val trackedEvents = mutableListOf<Pair<String, JSONObject>>()
    val userProperties = JSONObject()
    var accountId: String? = null
    private val distinctId = UUID.randomUUID().toString()

    /**
     * Events are only kept in memory here, while the ThinkingData SDK queues them and uploads them
     * to its server.
     */
    @Synchronized fun track(eventName: String, properties: JSONObject?) {
        trackedEvents += eventName to JSONObject(properties?.toString() ?: "{}")
    }
    @Synchronized fun user_set(properties: JSONObject) {
        for (k in properties.keys()) userProperties.put(k, properties.get(k))
    }
    @Synchronized fun user_setOnce(properties: JSONObject) {
        for (k in properties.keys()) if (!userProperties.has(k)) userProperties.put(k, properties.get(k))
    }
    @Synchronized fun user_add(properties: JSONObject) {
        for (k in properties.keys()) {
            val added = properties.get(k) as? Number ?: continue
            val current = userProperties.opt(k) as? Number ?: 0
            userProperties.put(k, if (current is Double || current is Float || added is Double || added is Float) current.toDouble() + added.toDouble() else current.toLong() + added.toLong())
        }
    }
    fun login(accountId: String) { this.accountId = accountId }
    fun getDistinctId(): String = distinctId

    companion object {
        private val instances = HashMap<String, ThinkingAnalyticsSDK>()
        @Synchronized fun sharedInstance(context: Context, appId: String, serverUrl: String) =
            instances.getOrPut(appId) { ThinkingAnalyticsSDK(appId, serverUrl) }
    }
}
