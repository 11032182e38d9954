/*
 * Signs players in through the HTTP API and picks which login path to offer. Every login attempt
 * goes through loginWithPlatform, which sends credentials to /auth/token, builds a Player and
 * reports the login. autoLogin chooses device or refresh-token credentials from TokenData.last.
 * The history-based entry points read accounts through fetchHistoryAccounts, which is backed by
 * the shared LoginHistoryCache, and hand the outcome to a LoginDelegate that settles the caller's
 * promise.
 */
package com.ralledor.core

import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RefreshTokenVerifiedCredentials
import com.ralledor.core.entities.TipsStatus
import com.ralledor.core.entities.TokenData
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.BadResponseReason
import com.ralledor.core.reasons.PlayerFrozenReason
import com.ralledor.core.reasons.PlayerWarningReason
import com.ralledor.core.reasons.RefreshTokenInvalidReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class PlayerLoginService(httpEngine: RestfulHttpEngine) : ApiClientBase(httpEngine) {
    fun fetchCurrentPlayer(): Promise<Player> {
        val deferred = Promise<Player>()

        // If loginFromHistory's promise rejects, the fallback delegation gets another chance to
        // settle deferred.
        loginFromHistory().then({ player ->
            deferred.resolve(player)
        }).otherwise({ _ ->
            // On error, complete with fallback
            LoginDelegate.fallback().takeDelegation(deferred)
        })

        return deferred
    }

    fun loginFromHistory(): Promise<Player> {
        val deferred = Promise<Player>()

        // Accounts are fetched before the config check, so a disallowed history still costs a
        // cache lookup or a request.
        fetchHistoryAccounts().then({ accounts ->
            // History is only offered when accounts exist and the remote config allows it
            val loginDelegation =
                if (accounts.isNotEmpty() && SdkContext.remoteGameConfig?.loginHistoryAllowed == true) {
                    LoginDelegate.forHistory(accounts)
                } else {
                    LoginDelegate.fallback()
                }
            loginDelegation.takeDelegation(deferred)
        }).otherwise({ _ ->
            LoginDelegate.fallback().takeDelegation(deferred)
        })

        return deferred
    }

    /**
     * Unlike loginFromHistory, this checks the config first, so nothing is fetched when history is
     * not allowed.
     */
    fun fetchLoginHistory(): Promise<Player> {
        val deferred = Promise<Player>()
        
        // 检查是否允许显示登录历史
        if (SdkContext.remoteGameConfig?.loginHistoryAllowed == true) {
            fetchHistoryAccounts().then({ accounts ->
                // Initialize delegation based on login history availability
                val loginDelegation =
                    if (accounts.isNotEmpty()) {
                        LoginDelegate.forHistory(accounts)
                    } else {
                        // No history accounts, use fallback delegation
                        LoginDelegate.fallback()
                    }
                // Complete the deferred with the delegation result
                loginDelegation.takeDelegation(deferred)
            }).otherwise({ _ ->
                // On error, complete with fallback
                LoginDelegate.fallback().takeDelegation(deferred)
            })
        } else {
            // 不允许显示登录历史，直接使用 fallback
            LoginDelegate.fallback().takeDelegation(deferred)
        }
        
        return deferred
    }

    /**
     * Only a non-empty cache is reused; an empty result is stored as empty and is requested again
     * on the next call.
     */
    fun fetchHistoryAccounts(): PromiseInterface<Array<LoginHistory>> {
        // Check if we have cached history accounts
        if (LoginHistoryCache.histories.isNotEmpty()) {
            // Return cached results
            return Promise.resolvedPromise(LoginHistoryCache.histories)
        }
        
        // No cached results, make API call
        return sendRequest("/device/" + SdkContext.deviceInfo.deviceId + "/history-accounts", method = HttpMethod.GET)
            .then({ data ->
                val accounts = data.jsonObject["historyAccounts"]?.jsonArray?.map { LoginHistory(it) }?.toTypedArray<LoginHistory>()
                    ?: emptyArray<LoginHistory>()
                // Cache the results
                LoginHistoryCache.histories = accounts
                // A missing historyAccounts key yields an empty array. As the lambda's last
                // expression, accounts becomes the value of the returned promise.
                accounts
            })
    }

    fun autoLogin(): Promise<Player> {
        val deferred = Promise<Player>()
        // Three cases: no stored token uses device credentials, an unexpired refresh token logs in
        // with it and the stored platform, and an expired one rejects without any request.
        val tokenData = TokenData.last
        
        // If no token exists, try device login
        val loginPromise = if (tokenData.isEmpty()) {
            val credentials = DeviceVerifiedCredentials()
            loginWithPlatform(Platform.DEVICE, credentials)
        } else {
            // Check if refresh token is still valid
            if (!tokenData.refreshToken.isExpired()) {
                loginWithPlatform(Platform.REFRESH_TOKEN,
                    RefreshTokenVerifiedCredentials(tokenData.refreshToken.token, tokenData.platform.platform))
            } else {
                // Refresh token expired
                Promise.rejectedPromise<Player>(RefreshTokenInvalidReason("Refresh token expired"))
            }
        }
        
        // On failure the error is passed on unchanged, and history accounts are fetched to fill
        // the cache for a later history login; that fetch's result is ignored.
        loginPromise
            .then({ player ->
                // 根据状态发送信号
                when (player.tipsInfo.status) {
                    TipsStatus.NORMAL -> deferred.resolve(player)
                    else -> deferred.reject(
                        when (player.tipsInfo.status) {
                            TipsStatus.WARNING -> PlayerWarningReason("Warning")
                            TipsStatus.FROZEN -> PlayerFrozenReason("Frozen")
                            else -> BadResponseReason("UnKnow")
                        }
                    )
                }
            })
            .otherwise({ error ->
                deferred.reject(error)
                // Prefetch the login history for the next login attempt
                fetchHistoryAccounts()
            })
        
        return deferred
    }

    fun loginWithPlatform(platform: Platform, credentials: PlatformCredentials): Promise<Player> {
        val deferred = Promise<Player>()
        
        // Create request parameters
        val params: Map<String?, Any?>? = mutableMapOf<String?, Any?>().apply {
            put("platform", platform.platform)
            // Credentials are sent in serialized form, and the nickname is also sent as its own
            // field.
            put("platformCredentials", credentials.serializer())
            put("platformNickname", credentials.platformNickname)
        }

        sendRequest("/auth/token", params)
            .then({ response ->
                val player = Player(response)
                // The caller's promise is resolved before the login events are reported.
                deferred.resolve(player)
                LoginEventReporter.reportLoginEvents(player, platform, "login", credentials)
            })
            .otherwise({ error -> deferred.reject(error) })
        
        return deferred
    }
}
