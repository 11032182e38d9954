/*
 * Describes one ad request as a mutable holder whose unit name, type and placement come from the
 * constructor and whose other fields keep defaults until callers set them; requestTime records
 * when the instance was created.
 */
package com.ralledor.core.entities

import com.ralledor.core.Clock

open class AdParams(
    adUnitName: String,
    adType: AdType,
    placement: String,
) {
    // Mediation platform
    var mediation: AdMediation = AdMediation.UNKNOWN
    var type: AdType = AdType.UNKNOWN
    var unitName: String = ""
    var unitId: String = ""
    var placement: String = ""
    // Set to the current time when the params are created
    var requestTime: Long = Clock.now()
    var customerData: String = ""
    var position: AdBannerPosition = AdBannerPosition.TOP
    var height: Int = 0
    var content: Any? = null

    /**
     * The constructor arguments are plain parameters, not properties, so they are copied here;
     * this block must stay below the declarations, because property initializers run in source
     * order and would otherwise reset these fields to their defaults.
     */
    init {
        this.unitName = adUnitName
        this.type = adType
        this.placement = placement
    }

    override fun toString(): String {
        return "AdParams(mediation=$mediation, type=$type, unitName='$unitName', unitId='$unitId', placement='$placement')"
    }
}
