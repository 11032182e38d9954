package com.ralledor.core.entities

/**
 * What the analytics logs are told about one ad event.
 */
class AdEventInfo(val mediation: AdMediation, val adType: AdType, val unitId: String) {
    var adNetworkName = ""
    var adNetworkPlacement = ""
    var dspId = ""
    var dspName = ""
    var creativeId = ""
    var customerDataStr = ""
    var gamePlacement = ""
    var startTime = 0L
}
