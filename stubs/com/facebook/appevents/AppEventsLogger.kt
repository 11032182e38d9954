// Stand-in for the Facebook App Events logger (not served here): keeps what it is sent.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String, parameters: Bundle?) {
        synchronized(loggedEvents) { loggedEvents += eventName to Bundle(parameters ?: Bundle()) }
    }
    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, parameters: Bundle?) =
        logEvent("fb_mobile_purchase", Bundle(parameters ?: Bundle()).apply {
            putDouble("valueToSum", purchaseAmount.toDouble()); putString("currency", currency.currencyCode)
        })

    companion object {
        // Shared by all loggers, never cleared; the Facebook SDK exposes no such list.
        val loggedEvents = mutableListOf<Pair<String, Bundle>>()
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
