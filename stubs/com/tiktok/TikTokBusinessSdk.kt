// Stand-in for the TikTok Business SDK (not served here): keeps what it is sent.
package com.tiktok

import org.json.JSONObject

object TikTokBusinessSdk {
    val trackedEvents = mutableListOf<Pair<String, JSONObject>>()
    @Synchronized fun trackEvent(event: String, properties: JSONObject?) {
        trackedEvents += event to JSONObject(properties?.toString() ?: "{}")
    }
}
