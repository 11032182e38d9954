/*
 * Exercises purchases, the product catalog, event tracking, user properties and the debug switch
 * against stub store and analytics classes that record what they receive. stock puts one product
 * into the stub Play Billing catalog. purchase starts the flow, then builds PamentCallActivity
 * from the intent it launched so the store's answer can reach the promise. The tracking tests
 * clear the stub logs, send through NovaKit and read the logs back.
 */
package com.ralledor.sdk

import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.facebook.appevents.AppEventsLogger
import com.ralledor.core.payment.entities.PurchaseEvent
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.billing.PamentCallActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.tiktok.TikTokBusinessSdk
import cn.thinkingdata.android.ThinkingAnalyticsSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PaymentAndTrackingJobsTest : SdkTest() {
    private fun stock() {
        // 1_990_000 micros is 1.99, the price the catalog test expects.
        BillingClient.catalog["gems"] = ProductDetails("gems", "Gems", "100 gems", 1_990_000, "USD", "$1.99")
    }

    private fun purchase(): PromiseInterface<PurchaseResult> {
        val promise = NovaKit.purchase("gems", "order-ext")
        Robolectric.buildActivity(PamentCallActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        return promise
    }

    @Test
    fun catalogLeavesOutUnknownIds() {
        stock()
        initialize()
        val products = await(NovaKit.fetchProductCatalog(listOf("gems", "unknown"))).getOrThrow()
        // unknown is not in the stub catalog, so it is left out instead of failing the fetch.
        assertEquals(listOf("gems" to 1.99), products.map { it.productId to it.price })
    }

    @Test
    fun purchaseIsDeliveredOnlyWhenTheStorePays() {
        stock()
        // Before initialize the purchase fails with Sdk Core is null. After login the stub store
        // still answers USER_CANCELED until pays is set.
        assertEquals("Sdk Core is null", await(purchase()).exceptionOrNull()?.message)
        initialize()
        login()
        assertEquals("Payment not completed", await(purchase()).exceptionOrNull()?.message)
        // An unpaid attempt logs no purchase event.
        assertFalse(AppEventsLogger.loggedEvents.any { it.first == "fb_mobile_purchase" })
        BillingClient.pays = true
        val result = await(purchase()).getOrThrow()
        assertEquals(PurchaseEvent.DELIVERED to "gems", result.event to result.productId)
        assertTrue(AppEventsLogger.loggedEvents.any { it.first == "fb_mobile_purchase" })
    }

    @Test
    fun logEventReachesExactlyTheLogsItsConsumerBitsName() {
        initialize()
        val td = ThinkingAnalyticsSDK.sharedInstance(app, "", "")
        td.trackedEvents.clear()
        TikTokBusinessSdk.trackedEvents.clear()
        Adjust.trackedEvents.clear()
        // The third argument is a bit mask. TIKTOK or ADJUST sends sdkUserLogin to those two logs
        // only, and Adjust receives it under the token adjlogin.
        NovaKit.logEvent("sdkUserLogin", mapOf("level" to 3), TrackingKit.TIKTOK or TrackingKit.ADJUST)
        NovaKit.logEvent("noToken", null, TrackingKit.FIREBASE or TrackingKit.FACEBOOK or TrackingKit.TD or TrackingKit.ADJUST)
        val sent = listOf(TikTokBusinessSdk.trackedEvents.map { it.first }, Adjust.trackedEvents.map { it.eventToken }, firebaseEvents,
            AppEventsLogger.loggedEvents.map { it.first }, td.trackedEvents.map { it.first })
        // Other events the SDK logs are filtered out, so only these two calls count.
        val ours = setOf("sdkUserLogin", "adjlogin", "noToken")
        // Expected per log: TikTok has sdkUserLogin, Adjust has adjlogin, and Firebase, Facebook
        // and TD have noToken. Adjust has no noToken entry even though its bit is set.
        assertEquals(listOf(listOf("sdkUserLogin"), listOf("adjlogin"), listOf("noToken"), listOf("noToken"), listOf("noToken")),
            sent.map { names -> names.filter { it in ours } })
    }

    @Test
    fun userPropertiesReachTdAndAnEmptyMapSendsNothing() {
        initialize()
        val properties = ThinkingAnalyticsSDK.sharedInstance(app, "", "").userProperties
        NovaKit.userSet(mapOf("vip" to 2))
        // setOnce leaves vip at 2 and adds first_pay, and the empty userSet changes nothing.
        NovaKit.userSetOnce(mapOf("vip" to 5, "first_pay" to "gems"))
        NovaKit.userSet(emptyMap())
        assertEquals(2, properties.getInt("vip"))
        assertEquals("gems", properties.getString("first_pay"))
    }

    @Test
    fun debugSwitchReachesTheCore() {
        initialize()
        NovaKit.setDebug(true)
        assertTrue(AdapterUtil.sdkCore!!.isDebug)
        NovaKit.setDebug(false)
        assertFalse(AdapterUtil.sdkCore!!.isDebug)
    }
}
