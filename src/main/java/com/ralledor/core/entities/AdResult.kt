/*
 * Pairs an ad's request parameters with the network and revenue details recorded once the ad
 * returns a result.
 */
package com.ralledor.core.entities

data class AdResult(val params: AdParams) {
    var networkPlacement: String = ""
    var networkName: String = ""
    var revenue: Double = 0.0
    var revenuePrecision: String = ""
    var label: String = ""
    var amount: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdResult) return false
        // Only params decides equality, so revenue, label and the other mutable fields never
        // affect equals or hashCode; AdParams does not override equals, so for plain AdParams two
        // results are equal only when they share one params instance.
        if (params != other.params) return false
        return true
    }

    override fun hashCode(): Int {
        return params.hashCode()
    }

    override fun toString(): String {
        return "AdResult(params=$params, networkPlacement='$networkPlacement', networkName='$networkName', revenue=$revenue, revenuePrecision='$revenuePrecision', label='$label', amount=$amount)"
    }
}
