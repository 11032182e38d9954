// Stand-in for the Adjust SDK (not served here): keeps what it is sent.
package com.adjust.sdk

class AdjustEvent(val eventToken: String) {
    val callbackParameters = mutableMapOf<String, String>()
    var revenue: Double? = null
    var currency: String? = null
    @set:JvmName("putOrderId") var orderId: String? = null
    fun addCallbackParameter(key: String, value: String) { callbackParameters[key] = value }
    fun setRevenue(revenue: Double, currency: String) { this.revenue = revenue; this.currency = currency }
    fun setOrderId(orderId: String) { this.orderId = orderId }
}

class AdjustAdRevenue(val source: String) {
    var revenue: Double? = null
    var currency: String? = null
    @set:JvmName("putNetwork") var adRevenueNetwork: String? = null
    @set:JvmName("putUnit") var adRevenueUnit: String? = null
    @set:JvmName("putPlacement") var adRevenuePlacement: String? = null
    fun setRevenue(revenue: Double, currency: String) { this.revenue = revenue; this.currency = currency }
    fun setAdRevenueNetwork(v: String) { adRevenueNetwork = v }
    fun setAdRevenueUnit(v: String) { adRevenueUnit = v }
    fun setAdRevenuePlacement(v: String) { adRevenuePlacement = v }
}

object Adjust {
    val trackedEvents = mutableListOf<AdjustEvent>()
    val trackedAdRevenues = mutableListOf<AdjustAdRevenue>()
    /**
     * Events are kept in memory here instead of being sent to Adjust's servers. As in the real
     * SDK, an event with an empty token is dropped.
     */
    @Synchronized fun trackEvent(event: AdjustEvent) { if (event.eventToken.isNotEmpty()) trackedEvents += event }
    @Synchronized fun trackAdRevenue(adRevenue: AdjustAdRevenue) { trackedAdRevenues += adRevenue }
}
