// Stand-in for Google Play Billing (not served here): a store with a host-set catalog that answers unpaid unless told.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class ProductDetails(val productId: String, val title: String, val description: String, val priceAmountMicros: Long, val priceCurrencyCode: String, val formattedPrice: String)
class Purchase(val orderId: String, val productId: String, val purchaseToken: String, val obfuscatedAccountId: String)
class BillingResult(val responseCode: Int, val debugMessage: String)

class BillingClient(context: Context) {
    fun queryProductDetails(productIds: List<String>, listener: (BillingResult, List<ProductDetails>) -> Unit) =
        listener(BillingResult(BillingResponseCode.OK, ""), productIds.mapNotNull { catalog[it] })

    /**
     * Answers at once through the listener. Play Billing's launchBillingFlow instead opens the
     * store screen and reports the purchase later through a PurchasesUpdatedListener.
     */
    fun launchBillingFlow(activity: Activity, productId: String, obfuscatedAccountId: String, listener: (BillingResult, Purchase?) -> Unit) = when {
        productId !in catalog -> listener(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product $productId"), null)
        !pays -> listener(BillingResult(BillingResponseCode.USER_CANCELED, "Payment not completed"), null)
        else -> listener(BillingResult(BillingResponseCode.OK, ""),
            Purchase("GPA.${synchronized(Companion) { ++orders }}", productId, UUID.randomUUID().toString(), obfuscatedAccountId))
    }

    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1; const val ITEM_UNAVAILABLE = 4 }

    companion object {
        val catalog = mutableMapOf<String, ProductDetails>()
        var pays: Boolean = false
        private var orders = 0
    }
}
