/*
 * Reports a completed login to analytics. It builds one parameter map from the player, the
 * requested platform, the device and the action, then logs it as a login event. A connect event
 * may be logged before it and a registration event after it.
 */
package com.ralledor.core

import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.tracking.TrackingKit

object LoginEventReporter {
    fun reportLoginEvents(player: Player, platform: Platform, action: String, credentials: PlatformCredentials?) {
        // Only email and Google logins carry a user value from credentials. Null credentials or
        // any other platform give an empty string, which is still Base64-encoded under
        // player_email.
        val platformUser = when (player.platform) {
            RevealedPlatform.EMAIL -> credentials?.email ?: ""
            RevealedPlatform.GOOGLE -> credentials?.platformNickname ?: ""
            else -> ""
        }
        val encodedEmail = SdkContext.toolFunctions?.encodeBase64(platformUser) ?: ""

        val params = mutableMapOf<String, Any>(
            "player_id" to player.playerId,
            "player_email" to encodedEmail,
            "player_platform" to player.platform.platform,
            "player_request_platform" to platform.platform,
            "device_id" to SdkContext.deviceInfo.deviceId,
            "action" to action
        )

        if (action == "connect") {
            SdkContext.analytics.logEvent("sdkConnected", params, TrackingKit.FIREBASE)
        }

        // This flag is put in only after the sdkConnected call and is then shared by the login and
        // registration events.
        params["player_is_first_login"] = player.isFirstLogin
        SdkContext.analytics.logEvent("sdkUserLogin", params, 29)

        if (player.isFirstLogin) {
            SdkContext.analytics.logEvent("sdkRegistration", params, 29)
        }
    }
}
