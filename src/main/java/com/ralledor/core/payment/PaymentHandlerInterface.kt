package com.ralledor.core.payment

import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.PromiseInterface

/**
 * The host's store.
 */
interface PaymentHandlerInterface {
    /**
     * Resolves the products the store knows among the ids; unknown ids are left out.
     */
    fun queryProducts(productIds: List<String>): PromiseInterface<List<ProductInfo>>

    /**
     * Has the player pay for the product of an order; resolves the store's purchase token.
     */
    fun pay(productId: String, orderId: String): PromiseInterface<String>
}
