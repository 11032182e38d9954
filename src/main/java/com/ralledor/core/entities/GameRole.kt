/*
 * The role set through SdkCore.setGameRole, kept in SdkContext and passed to tracking.
 */
package com.ralledor.core.entities

enum class ServerType { NORMAL, TEST }

data class GameRole(
    val roleId: String,
    val roleName: String,
    val serverId: String,
    val serverName: String,
    val serverType: ServerType,
    val level: Int,
    val vipLevel: Int,
    val coins: Int,
    val isFirstLogin: Boolean,
)
