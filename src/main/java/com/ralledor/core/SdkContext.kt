/*
 * Holds process-wide SDK state in a singleton. The engine must be assigned before any storage,
 * device-id or analytics access, since those go through it. The player, role and remote config
 * start as null and are filled in by login, role setup and the config fetch.
 */
package com.ralledor.core

import com.ralledor.core.entities.DeviceInfo
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.storage.MutableKVStorage
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.ToolFunctionInterface
import java.util.UUID

/**
 * What the core's classes share: the host engine and the session's state.
 */
object SdkContext {
    lateinit var engine: EngineInterface

    val localStorage: MutableKVStorage
        get() = engine.getPersistentStorage()

    /**
     * Unlike localStorage, this checks that the engine is initialized, so it yields null before
     * the engine is set.
     */
    val toolFunctions: ToolFunctionInterface?
        get() = if (::engine.isInitialized) engine.getToolFunctions() else null

    /**
     * The device id is made once and kept in persistent storage.
     */
    val deviceInfo: DeviceInfo
        get() = DeviceInfo(localStorage.getString("deviceId").ifEmpty {
            UUID.randomUUID().toString().also { localStorage.setString("deviceId", it) }
        })

    val analytics = TrackingKit()
    var remoteGameConfig: RemoteGameConfig? = null
    var gameRole: GameRole? = null
    var currentPlayer: Player? = null

    fun getCurrentPlayerId() = currentPlayer?.playerId ?: ""

    fun getCurrentRoleId() = gameRole?.roleId ?: ""

    fun getCurrentServerId() = gameRole?.serverId ?: ""
}
