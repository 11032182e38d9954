// Stand-in for Firebase Analytics (not served here): keeps logged events, user id and consent in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.Firebase

object FirebaseAnalytics {
    val loggedEvents = mutableListOf<Pair<String, Bundle>>()
    var userId: String? = null
        private set
    val consent = mutableMapOf<ConsentType, ConsentStatus>()

    fun getInstance(context: Context) = this
    /**
     * Kept in memory only; Firebase Analytics uploads events and exposes no such list.
     */
    fun logEvent(name: String, params: Bundle?) { loggedEvents += name to (params ?: Bundle()) }
    fun setUserId(id: String?) { userId = id }
    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) = consent.putAll(consentSettings)

    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }
}

val Firebase.analytics get() = FirebaseAnalytics
