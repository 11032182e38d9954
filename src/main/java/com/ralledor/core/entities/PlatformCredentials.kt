/*
 * Each credential kind turns into the map sent as platformCredentials. The base fields email and
 * platformNickname are read separately; connect, for example, sends the nickname on its own.
 * Device credentials read the stored device id when serialized, so they create and save an id if
 * none exists yet.
 */
package com.ralledor.core.entities

import com.ralledor.core.SdkContext

abstract class PlatformCredentials(val email: String? = null, val platformNickname: String? = null) {
    /**
     * The map sent to the server as platformCredentials.
     */
    abstract fun serializer(): Map<String, Any?>
}

class DeviceVerifiedCredentials : PlatformCredentials() {
    override fun serializer() = mapOf("deviceId" to SdkContext.deviceInfo.deviceId)
}

class RefreshTokenVerifiedCredentials(private val token: String, private val platform: String) : PlatformCredentials() {
    override fun serializer() = mapOf("refreshToken" to token, "platform" to platform)
}

class EmailVerifiedCredentials(email: String, private val password: String) : PlatformCredentials(email = email) {
    override fun serializer() = mapOf("email" to email, "password" to password)
}

class GoogleVerifiedCredentials(private val idToken: String, nickname: String) : PlatformCredentials(platformNickname = nickname) {
    override fun serializer() = mapOf("idToken" to idToken)
}
