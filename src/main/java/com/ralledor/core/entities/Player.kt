/*
 * Parses the server's player JSON leniently: missing fields become "", false, or a NORMAL tips
 * status. The token object is copied with the player's platform added, so TokenData.last can tell
 * which platform the stored login came from.
 */
package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * A logged-in player as the server answers it.
 */
class Player(element: JsonElement) {
    private val values = element.jsonObject
    val playerId = values["playerId"].text()
    val platform = RevealedPlatform.of(values["platform"].text())
    val nickname = values["nickname"].text()
    val isFirstLogin = values["isFirstLogin"].flag()
    val tipsInfo = TipsInfo(values["tipsInfo"] as? JsonObject)
    /**
     * A missing token object yields a TokenData holding only the platform, and its isEmpty is
     * true.
     */
    val tokenData = TokenData(JsonObject((values["token"] as? JsonObject).orEmpty() + ("platform" to JsonPrimitive(platform.platform))))

    val reveal: GamePlayer
        get() = GamePlayer(playerId, platform.platform, nickname, isFirstLogin)
}

/**
 * The player as the game sees it.
 */
data class GamePlayer(val playerId: String, val platform: String, val nickname: String, val isFirstLogin: Boolean)

enum class TipsStatus { NORMAL, WARNING, FROZEN }

class TipsInfo(values: JsonObject?) {
    val status = TipsStatus.entries.firstOrNull { it.name == values?.get("status").text() } ?: TipsStatus.NORMAL
    val message = values?.get("message").text()
}
