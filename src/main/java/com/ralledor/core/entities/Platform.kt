package com.ralledor.core.entities

/**
 * How a login request proves the player.
 */
enum class Platform(val platform: String) {
    DEVICE("device"),
    REFRESH_TOKEN("refresh_token"),
    EMAIL("email"),
    GOOGLE("google"),
}

/**
 * The platform an account stands on, as the game sees it.
 */
enum class RevealedPlatform(val platform: String) {
    DEVICE("device"),
    EMAIL("email"),
    GOOGLE("google");

    companion object {
        fun of(platform: String) = entries.firstOrNull { it.platform == platform } ?: DEVICE
    }
}

enum class ConnectPlatform(val platform: Platform) {
    EMAIL(Platform.EMAIL),
    GOOGLE(Platform.GOOGLE),
}
