/*
 * Builds AdParams for a banner, setting customer data, position and height through the inherited
 * mutable properties.
 */
package com.ralledor.core.entities

class AdBannerParams(
    unitName: String,
    type: AdType,
    placement: String,
    customerData: String,
    position: AdBannerPosition,
    height: Int,
) : AdParams(unitName, type, placement) {
    init {
        this.customerData = customerData
        this.position = position
        this.height = height
    }
}
