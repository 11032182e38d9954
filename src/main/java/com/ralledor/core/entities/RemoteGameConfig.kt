/*
 * Parses the server's game config with lenient defaults. Its adPlatforms section becomes
 * ThirdPartyTokens, which feeds the weighted mediation picker.
 */
package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.random.Random

/**
 * The game's settings served by the game server.
 */
class RemoteGameConfig(element: JsonElement) {
    private val values = element.jsonObject
    val loginHistoryAllowed = values["loginHistoryAllowed"].flag()
    val supportAllowed = values["supportAllowed"].flag()
    /**
     * Defaults to 3600 when absent or not an integer.
     */
    val appOpenAdLimitTimes = values["appOpenAdLimitTimes"].number(3600)
    val thirdPartyTokens = ThirdPartyTokens(values["adPlatforms"] ?: JsonObject(emptyMap()))
    val adMediationRandom = AdMediationRandom(thirdPartyTokens.platforms)
    private val urls = values["urls"] as? JsonObject

    fun url(name: String) = urls?.get(name).text()

    fun agreementUrl(type: AgreementType) = (urls?.get("agreements") as? JsonObject)?.get(type.name).text()

    fun adjustEventToken(eventName: String) =
        (values["adjustEventTokens"] as? JsonObject)?.get(eventName).text().takeIf { it.isNotEmpty() }
}

/**
 * Picks a mediation for a show, each with the chance of its weight.
 */
class AdMediationRandom(private val platforms: Map<AdMediation, AdPlatformConfig>) {
    fun getWeight(mediation: AdMediation) = platforms[mediation]?.weighted ?: 0

    fun pick(random: Random = Random.Default): AdMediation {
        val weighted = platforms.filter { it.value.weighted > 0 }
        // With weights A=3 and B=1, the sum is 4 and the ticket is 0 to 3. Tickets 0 to 2 go
        // negative at A; ticket 3 reaches 0 at A and goes negative at B. coerceAtLeast(1) keeps
        // nextInt valid when nothing is weighted; then the loop is empty and UNKNOWN is returned.
        var ticket = random.nextInt(weighted.values.sumOf { it.weighted }.coerceAtLeast(1))
        for ((mediation, config) in weighted) {
            ticket -= config.weighted
            if (ticket < 0) return mediation
        }
        return AdMediation.UNKNOWN
    }
}
