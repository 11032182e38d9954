package com.ralledor.core.tracking

import com.ralledor.core.SdkContext

/**
 * Sends an event to the logs whose bits are set in consumer.
 */
class TrackingKit {
    fun logEvent(name: String, params: Map<String, Any>?, consumer: Int) {
        val engine = SdkContext.engine
        val values = params ?: emptyMap()
        if (consumer and FIREBASE != 0) engine.firebaseLogEvent(name, values)
        if (consumer and FACEBOOK != 0) engine.facebookLogEvent(name, values)
        if (consumer and TIKTOK != 0) engine.tiktokLogEvent(name, values)
        if (consumer and TD != 0) engine.tdLogEvent(name, values)
        // Adjust knows an event by the token the remote config gives for its name.
        if (consumer and ADJUST != 0) {
            SdkContext.remoteGameConfig?.adjustEventToken(name)?.let { engine.adjustLogEvent(it, values) }
        }
    }

    companion object {
        const val FIREBASE = 1
        const val FACEBOOK = 2
        const val TIKTOK = 4
        const val TD = 8
        const val ADJUST = 16
    }
}
