/*
 * Indexes the adPlatforms JSON by mediation and answers unit-id lookups from its tiers. An unknown
 * mediation or an unmatched unit yields null or "". The save and cached methods store and restore
 * the raw JSON under one storage key; cached returns null when nothing is stored.
 */
package com.ralledor.core.entities

import com.ralledor.core.SdkContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The ad units of each mediation. Kept in persistent storage so the mediations can start before
 * the remote config arrives.
 */
class ThirdPartyTokens(val element: JsonElement) {
    /**
     * Keys go through AdMediation.getEnumByValue; if two keys map to the same mediation, associate
     * keeps the later one.
     */
    val platforms = element.jsonObject.entries.associate { AdMediation.getEnumByValue(it.key) to AdPlatformConfig(it.value) }

    fun findAllAdUnitId(type: AdType, mediation: AdMediation): List<String>? =
        platforms[mediation]?.tiers?.filter { it.adType == type }?.map { it.unitId }

    fun findUnitId(unitName: String, type: AdType, mediation: AdMediation): String =
        platforms[mediation]?.tiers?.firstOrNull { it.unitName == unitName && it.adType == type }?.unitId ?: ""

    fun save() = SdkContext.localStorage.setString(KEY, element.toString())

    companion object {
        private const val KEY = "thirdPartyTokens"

        fun cached(): ThirdPartyTokens? =
            SdkContext.localStorage.getString(KEY).takeIf { it.isNotEmpty() }?.let { ThirdPartyTokens(Json.parseToJsonElement(it)) }
    }
}
