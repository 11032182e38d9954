package com.ralledor.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Reads a required field from a JSON object; throws if the field is missing.
 */
object JsonFieldUtils {
    fun getRequiredJsonValue(jsonElement: JsonElement, key: String): JsonElement {
        // The `!!` throws when the key is absent. The value may still be JSON null.
        return jsonElement.jsonObject[key]!!
    }
}
