/*
 * Checks how AdPlatformConfig reads its JSON and how AdMediation maps names. Missing or
 * non-integer numbers fall back to defaults, and a tiers value that is not an array throws.
 * Unknown ad types and mediation names map to UNKNOWN.
 */
package com.ralledor.core

import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdPlatformConfig
import com.ralledor.core.entities.AdType
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AdConfigTest {
    private fun config(json: String) = AdPlatformConfig(Json.parseToJsonElement(json))

    @Test
    fun absentAndNonIntegerValuesFallBack() {
        val absent = config("{}")
        // Defaults are weighted 0, maxEcpmSampleCount 10 and no tiers.
        assertEquals(listOf(0, 10, 0), listOf(absent.weighted, absent.maxEcpmSampleCount, absent.tiers.size))
        val odd = config("""{"weighted":"heavy","maxEcpmSampleCount":2.5}""")
        // A string and a fractional number are both treated as absent rather than as errors.
        assertEquals(listOf(0, 10), listOf(odd.weighted, odd.maxEcpmSampleCount))
        assertEquals(3, config("""{"weighted":3}""").weighted)
        assertThrows(IllegalArgumentException::class.java) { config("""{"tiers":"none"}""") }
    }

    @Test
    fun tiersAreParsed() {
        // The second tier has an unknown adType and no unitId, yet it still parses.
        val tiers = config("""{"tiers":[{"unitName":"r","adType":"REWARDED","unitId":"u1"},{"unitName":"x","adType":"odd"}]}""").tiers
        assertEquals(listOf("r", "u1", AdType.REWARDED), listOf(tiers[0].unitName, tiers[0].unitId, tiers[0].adType))
        assertEquals(AdType.UNKNOWN, tiers[1].adType)
    }

    @Test
    fun mediationLookup() {
        assertEquals(AdMediation.APPLOVIN_MAX, AdMediation.getEnumByValue("AppLovin_Max"))
        assertEquals(AdMediation.UNKNOWN, AdMediation.getEnumByValue("mopub"))
        assertEquals(AdMediation.UNKNOWN, AdMediation.getEnumByValue(""))
        // hasValue accepts "ADMOB", and is false for empty and unknown names, matching the UNKNOWN
        // results above.
        assertTrue(AdMediation.hasValue("ADMOB"))
        assertFalse(AdMediation.hasValue(""))
        assertFalse(AdMediation.hasValue("mopub"))
    }
}
