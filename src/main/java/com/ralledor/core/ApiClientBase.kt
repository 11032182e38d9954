/*
 * Sends JSON requests to the game server through the injected HTTP engine and turns each reply
 * into a promise of parsed JSON. Headers carry the content type and the device id, plus a bearer
 * token when a stored access token exists. A status from 200 to 299 resolves with the body. Any
 * other status rejects with the body's "message" field, or with "HTTP <status>" when that field is
 * absent. A transport failure first prompts the host's network-error view and then rejects with
 * the engine's error.
 */
package com.ralledor.core

import com.ralledor.core.entities.TokenData
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.BadResponseReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Calls the game server with a JSON body, the current access token and the device id.
 */
open class ApiClientBase(private val httpEngine: RestfulHttpEngine) {
    fun sendRequest(path: String, params: Map<String?, Any?>? = null, method: HttpMethod = HttpMethod.POST): PromiseInterface<JsonElement> {
        val headers = mutableMapOf("Content-Type" to "application/json", "X-Device-Id" to SdkContext.deviceInfo.deviceId)
        val accessToken = TokenData.last.accessToken
        if (accessToken.isNotEmpty()) {
            headers["Authorization"] = "Bearer $accessToken"
        }
        val out = Promise<JsonElement>()
        httpEngine.request(method, path, headers, params?.let { toJson(it).toString() })
            .then { (status, body) ->
                val json = runCatching { Json.parseToJsonElement(body) }.getOrDefault(JsonNull)
                if (status in 200..299) {
                    out.resolve(json)
                } else {
                    val message = ((json as? JsonObject)?.get("message") as? JsonPrimitive)?.content
                    out.reject(BadResponseReason(message ?: "HTTP $status"))
                }
            }
            .otherwise {
                SdkContext.engine.promptNetworkError()
                out.reject(it)
            }
        return out
    }

    /**
     * Converts params recursively: map keys become strings (a null key becomes "null"), numbers
     * and booleans keep their JSON type, and anything else, such as an enum, is sent as its
     * toString.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
