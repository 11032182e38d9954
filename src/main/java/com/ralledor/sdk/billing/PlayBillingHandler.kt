/*
 * Wraps Google Play Billing callbacks in promises. Each query or purchase creates a Promise,
 * resolves it on an OK response and otherwise rejects it with the result's debug message.
 */
package com.ralledor.sdk.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.common.core.runtime.ActivityUtil

/**
 * The store: Google Play Billing.
 */
class PlayBillingHandler(context: Context) : PaymentHandlerInterface {
    /**
     * Created together with the handler, which AndroidEngine builds lazily on first payment use.
     */
    private val client = BillingClient(context)

    override fun queryProducts(productIds: List<String>): PromiseInterface<List<ProductInfo>> {
        val out = Promise<List<ProductInfo>>()
        client.queryProductDetails(productIds) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Micro-units become a decimal price: 4,990,000 micros becomes 4.99.
                out.resolve(details.map { ProductInfo(it.productId, it.title, it.description, it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode, it.formattedPrice) })
            } else {
                out.reject(Throwable(result.debugMessage))
            }
        }
        return out
    }

    override fun pay(productId: String, orderId: String): PromiseInterface<String> {
        val out = Promise<String>()
        // The flow runs on the activity ActivityUtil last recorded, and an OK result without a
        // purchase still rejects.
        client.launchBillingFlow(ActivityUtil.currentActivity, productId, orderId) { result, purchase ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                // Only the purchase token is passed back.
                out.resolve(purchase.purchaseToken)
            } else {
                out.reject(Throwable(result.debugMessage))
            }
        }
        return out
    }
}
