/*
 * Store product details and purchase results; SdkCore.purchase builds PurchaseResult from
 * ProductInfo's price and currency after delivery.
 */
package com.ralledor.core.payment.entities

class ProductInfo(val productId: String, val title: String, val description: String, val price: Double, val currency: String, val formattedPrice: String)

enum class PurchaseEvent { DELIVERED }

class PurchaseResult(val orderId: String, val productId: String, val price: Double, val currency: String, val event: PurchaseEvent)
