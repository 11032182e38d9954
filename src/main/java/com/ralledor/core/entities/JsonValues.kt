package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

// Lenient reads of optional JSON values: absent or of another kind gives the default.
internal fun JsonElement?.text(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""

internal fun JsonElement?.flag(): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: false

internal fun JsonElement?.number(default: Long = 0L): Long = (this as? JsonPrimitive)?.longOrNull ?: default
