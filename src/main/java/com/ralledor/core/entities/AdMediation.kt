/*
 * Maps a mediation platform string to its enum constant, ignoring the case of the input, and falls
 * back to UNKNOWN for empty or unrecognised strings.
 */
package com.ralledor.core.entities

enum class AdMediation(val platform: String) {
    ADMOB("admob"),
    APPLOVIN_MAX("applovin_max"),
    IRON_SOURCE("iron_source"),
    UNKNOWN("unknown");

    companion object {
        fun getEnumByValue(needle: String): AdMediation {
            if (needle.isEmpty()) {
                return UNKNOWN
            }
            // Only the needle is lowercased and every platform value is already lowercase, so
            // "AdMob" resolves to ADMOB.
            return entries.firstOrNull { it.platform == needle.lowercase() }
                ?: UNKNOWN
        }

        fun hasValue(needle: String): Boolean {
            if (needle.isEmpty()) {
                return false
            }
            // Returns true for "unknown", since UNKNOWN is itself an entry.
            return entries.any { it.platform == needle.lowercase() }
        }
    }
}
