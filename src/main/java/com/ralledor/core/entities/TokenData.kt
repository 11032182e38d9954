/*
 * Reads the access and refresh tokens from a JSON object and persists that object whole. last
 * rebuilds it from storage on every read. clear stores "", which last treats as {}, so every token
 * then reads as empty.
 */
package com.ralledor.core.entities

import com.ralledor.core.Clock
import com.ralledor.core.SdkContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The tokens of the last login, kept in persistent storage.
 */
class TokenData(private val values: JsonObject) {
    val accessToken = values["accessToken"].text()
    val refreshToken = RefreshToken(values["refreshToken"].text(), values["refreshTokenExpiresAt"].number())
    val platform = RevealedPlatform.of(values["platform"].text())

    fun isEmpty() = refreshToken.token.isEmpty()

    fun save() = SdkContext.localStorage.setString(KEY, values.toString())

    companion object {
        private const val KEY = "tokenData"

        val last: TokenData
            get() = TokenData(SdkContext.localStorage.getString(KEY).ifEmpty { "{}" }.let { Json.parseToJsonElement(it).jsonObject })

        fun clear() = SdkContext.localStorage.setString(KEY, "")
    }
}

class RefreshToken(val token: String, val expiresAt: Long) {
    /**
     * A token counts as expired from its expiry second onward, so an expiry of 0, as when the
     * field is missing, always reads as expired.
     */
    fun isExpired() = Clock.now() >= expiresAt
}
