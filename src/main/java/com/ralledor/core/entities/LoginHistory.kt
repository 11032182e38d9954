package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * An account that logged in on this device, with a refresh token to log in with again.
 */
class LoginHistory(element: JsonElement) {
    val playerId = element.jsonObject["playerId"].text()
    val platform = RevealedPlatform.of(element.jsonObject["platform"].text())
    val nickname = element.jsonObject["nickname"].text()
    val refreshToken = RefreshToken(element.jsonObject["refreshToken"].text(), element.jsonObject["refreshTokenExpiresAt"].number())
}

/**
 * The server's answer to a deletion request.
 */
class Deregister(element: JsonElement) {
    val playerId = element.jsonObject["playerId"].text()
    val message = element.jsonObject["message"].text()
    val deleteAt = element.jsonObject["deleteAt"].number()
}
