/*
 * Builds a platform's weighting, eCPM sample limit and tier list from a JSON object.
 */
package com.ralledor.core.entities

import com.ralledor.core.JsonFieldUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonElement

@Serializable
class AdPlatformConfig {
    var weighted = 0
    var maxEcpmSampleCount = 10
    var tiers = listOf<AdTier>()

    constructor(element: JsonElement) {
        if (element.jsonObject.containsKey("weighted")) {
            // intOrNull yields null for a non-integer such as "abc" or 1.5, so such a value falls
            // back to 0, the same as a missing key.
            weighted = JsonFieldUtils.getRequiredJsonValue(element, "weighted").jsonPrimitive.intOrNull ?: 0
        }
        if (element.jsonObject.containsKey("maxEcpmSampleCount")) {
            // An absent or non-integer value leaves the limit at 10.
            maxEcpmSampleCount =
                JsonFieldUtils.getRequiredJsonValue(element, "maxEcpmSampleCount").jsonPrimitive.intOrNull ?: 10
        }
        // A missing "tiers" key gives an empty list; each array element is passed unchanged to
        // AdTier.
        tiers = element.jsonObject["tiers"]?.jsonArray?.map { AdTier(it) } ?: listOf()
    }
}
