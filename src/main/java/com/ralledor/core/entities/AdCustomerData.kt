package com.ralledor.core.entities

import com.ralledor.core.Clock
import com.ralledor.core.SdkContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The JSON an ad network hands back to the game server with a reward.
 */
class AdCustomerData(private val unitId: String, private val extension: String) {
    override fun toString() = buildJsonObject {
        put("unit", unitId)
        put("extension", extension)
        put("player", SdkContext.getCurrentPlayerId())
        put("role", SdkContext.getCurrentRoleId())
        put("server", SdkContext.getCurrentServerId())
        put("time", Clock.now())
    }.toString()
}
