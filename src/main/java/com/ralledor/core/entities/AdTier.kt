/*
 * Parses one ad unit. Missing fields give "", and an adType is matched case-insensitively, so
 * "rewarded" gives REWARDED while an unrecognized value gives UNKNOWN.
 */
package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * One ad unit of a mediation.
 */
class AdTier(element: JsonElement) {
    val unitName = element.jsonObject["unitName"].text()
    val adType = AdType.entries.firstOrNull { it.name == element.jsonObject["adType"].text().uppercase() } ?: AdType.UNKNOWN
    val unitId = element.jsonObject["unitId"].text()
}
