package com.ralledor.sdk.sobot

import com.ralledor.sdk.common.bridge.AdapterUtil

/**
 * Customer service: the chat page the remote config names, for the current player.
 */
object SobotSdkManager {
    fun openChat() = AdapterUtil.openPlayerPage("customerService")
}
