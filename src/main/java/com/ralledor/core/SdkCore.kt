/*
 * Implements the SDK's main operations on top of ApiClientBase requests and the host engine,
 * writing session state into SdkContext. The login, switchAccount and connect methods pass their
 * player through signIn, which stores the player and tokens so later requests carry the new access
 * token. Ads need the remote config from fetchRemoteGameConfig first, because the mediation
 * weights and unit ids come from it. A purchase runs a fixed chain: store lookup, server order,
 * store payment, then server delivery. A failure at any step rejects the result.
 */
package com.ralledor.core

import com.ralledor.core.entities.AdCustomerData
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.Deregister
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.TokenData
import com.ralledor.core.entities.text
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.payment.entities.PurchaseEvent
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import kotlinx.serialization.json.jsonObject

/**
 * The core's entry: logins, the game role, ads and payment, reaching the host through the engine.
 */
class SdkCore(val engine: EngineInterface, isDebug: Boolean) : ApiClientBase(engine.getHttpEngine()) {
    var isDebug = isDebug
        private set

    val loginService = PlayerLoginService(engine.getHttpEngine())

    val currentPlayer: Player?
        get() = SdkContext.currentPlayer

    val remoteGameConfig: RemoteGameConfig?
        get() = SdkContext.remoteGameConfig

    val currentGameRole: GameRole?
        get() = SdkContext.gameRole

    fun setDebug(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    /**
     * Also caches the parsed config in SdkContext, where the ad and revenue methods below read it
     * through remoteGameConfig.
     */
    fun fetchRemoteGameConfig(): PromiseInterface<RemoteGameConfig> =
        sendRequest("/game/config", method = HttpMethod.GET).then { RemoteGameConfig(it).also { config -> SdkContext.remoteGameConfig = config } }

    /**
     * The last player through its refresh token, or a new device account the first time; when
     * that fails, the accounts used on this device or the login view.
     */
    fun login(): PromiseInterface<Player> {
        val deferred = Promise<Player>()
        // If autoLogin rejects, its error is dropped and fetchCurrentPlayer decides the outcome;
        // only that second failure reaches the caller.
        loginService.autoLogin().then { deferred.resolve(it) }.otherwise {
            loginService.fetchCurrentPlayer().then { player -> deferred.resolve(player) }.otherwise { error -> deferred.reject(error) }
        }
        // signIn is mapped onto whichever path resolved, so a player from either path is stored
        // the same way.
        return deferred.then { signIn(it) }
    }

    fun switchAccount(): PromiseInterface<Player> = loginService.fetchLoginHistory().then { signIn(it) }

    /**
     * Logs in from one of the host's login views.
     */
    fun loginWithPlatform(platform: Platform, credentials: PlatformCredentials) = loginService.loginWithPlatform(platform, credentials)

    fun connect(platform: ConnectPlatform, credentials: PlatformCredentials): PromiseInterface<Player> {
        // platform.platform.platform is the wire string of the ConnectPlatform's Platform; for
        // example, EMAIL gives "email".
        val params = mapOf<String?, Any?>(
            "platform" to platform.platform.platform,
            "platformCredentials" to credentials.serializer(),
            "platformNickname" to credentials.platformNickname,
        )
        return sendRequest("/auth/connect", params).then { response ->
            signIn(Player(response)).also { LoginEventReporter.reportLoginEvents(it, platform.platform, "connect", credentials) }
        }
    }

    /**
     * Asks the server to delete the account, shows its answer, then signs out.
     */
    fun deregister(): PromiseInterface<Unit> {
        val out = Promise<Unit>()
        sendRequest("/auth/deregister").then { response ->
            engine.promptAccountDeletion(Deregister(response)).eventually {
                // Clearing happens only after the server answers. Once TokenData.clear stores "",
                // TokenData.last reads as {}, so the next sendRequest sends no Authorization
                // header.
                SdkContext.currentPlayer = null
                TokenData.clear()
                LoginHistoryCache.histories = emptyArray()
                out.resolve(Unit)
            }
        }.otherwise { out.reject(it) }
        return out
    }

    fun startRealNameVerification(credentials: RealNameCredentials): PromiseInterface<Unit> =
        sendRequest("/realname/verify", mapOf("name" to credentials.name, "idNumber" to credentials.idNumber)).then { }

    /**
     * Saving the tokens here is what authenticates later requests, since ApiClientBase reads
     * TokenData.last on every call.
     */
    private fun signIn(player: Player): Player {
        SdkContext.currentPlayer = player
        player.tokenData.save()
        engine.trackLogin(mapOf("playerId" to player.playerId, "platform" to player.platform.platform))
        return player
    }

    fun setGameRole(
        roleID: String,
        roleName: String,
        serverID: String,
        serverName: String,
        serverType: ServerType,
        level: Int,
        vipLevel: Int,
        coins: Int,
        isFirstLogin: Boolean,
    ) {
        val role = GameRole(roleID, roleName, serverID, serverName, serverType, level, vipLevel, coins, isFirstLogin)
        // Replaces any earlier role; AdCustomerData reads the role and server ids from here for
        // later ad shows.
        SdkContext.gameRole = role
        engine.trackUserSet(role)
    }

    /**
     * Picks a mediation by the config's weights, finds the unit, and has the engine show it with
     * the customer data.
     */
    fun showAdCustomer(adParams: AdParams, extension: String): PromiseInterface<AdResult> {
        // Without a fetched config there are no mediations or units, so the call rejects at once.
        val config = remoteGameConfig
            ?: return Promise.rejectedPromise(AdErrorReason("SdkNotInitialized", " Please initialize the SDK first."))
        // Overwrites mediation and unitId on the caller's adParams on every call. If no mediation
        // has a positive weight, pick returns UNKNOWN.
        adParams.mediation = config.adMediationRandom.pick()
        adParams.unitId = config.thirdPartyTokens.findUnitId(adParams.unitName, adParams.type, adParams.mediation)
        // An empty id means no tier matched both the unit name and the type for the chosen
        // mediation.
        if (adParams.unitId.isEmpty()) {
            return Promise.rejectedPromise(AdErrorReason("InvalidAdParams", "No ad unit ${adParams.unitName} for ${adParams.mediation}"))
        }
        val out = Promise<AdResult>()
        AdShowHandler.prepareAdCustomerData(extension, adParams.type, adParams.unitId).then { customerData ->
            adParams.customerData = customerData
            engine.didShowAdCustomer(adParams, customerData).then { out.resolve(it) }.otherwise { out.reject(it) }
        }.otherwise { out.reject(it) }
        return out
    }

    /**
     * Hides the unit under every configured mediation that has it, because the mediation picked at
     * show time is not recorded here. Returns silently when there is no config.
     */
    fun hideAdCustomer(unitName: String, type: AdType, placement: String) {
        val tokens = remoteGameConfig?.thirdPartyTokens ?: return
        for (mediation in tokens.platforms.keys) {
            val adParams = AdParams(unitName, type, placement)
            adParams.mediation = mediation
            adParams.unitId = tokens.findUnitId(unitName, type, mediation)
            if (adParams.unitId.isNotEmpty()) engine.didHideAdCustomer(adParams)
        }
    }

    fun getAllAdUnitIds(type: AdType, mediation: AdMediation): List<String>? =
        remoteGameConfig?.thirdPartyTokens?.findAllAdUnitId(type, mediation)

    /**
     * Returns "" whenever toolFunctions is null, for example before the engine is set.
     */
    fun getAdCustomerData(unitId: String, extension: String): String =
        SdkContext.toolFunctions?.encodeBase64(AdCustomerData(unitId, extension).toString()) ?: ""

    fun fetchProductCatalog(productIds: List<String>) = engine.getPaymentHandler().queryProducts(productIds)

    /**
     * Creates the order on the server, has the store take the payment, has the server deliver it,
     * then logs the revenue.
     */
    fun purchase(productId: String, extension: String, event: PurchaseEvent): PromiseInterface<PurchaseResult> {
        val out = Promise<PurchaseResult>()
        // Every step shares fail, so the first rejection settles out and the steps nested after it
        // do not run.
        val fail: (Throwable) -> Unit = { out.reject(it) }
        // queryProducts leaves out unknown ids, so an empty list rejects before any server order
        // is created.
        fetchProductCatalog(listOf(productId)).then { products ->
            val product: ProductInfo = products.firstOrNull()
                ?: return@then out.reject(Throwable("Unknown product $productId"))
            sendRequest("/orders", mapOf("productId" to productId, "extension" to extension)).then { order ->
                val orderId = order.jsonObject["orderId"].text()
                engine.getPaymentHandler().pay(productId, orderId).then { purchaseToken ->
                    val params = mapOf<String?, Any?>("purchaseToken" to purchaseToken, "price" to product.price, "currency" to product.currency)
                    // Revenue is logged and the result resolved only after the server confirms
                    // delivery.
                    sendRequest("/orders/$orderId/deliver", params).then {
                        logRevenue(product, orderId)
                        out.resolve(PurchaseResult(orderId, productId, product.price, product.currency, event))
                    }.otherwise(fail)
                }.otherwise(fail)
            }.otherwise(fail)
        }.otherwise(fail)
        return out
    }

    private fun logRevenue(product: ProductInfo, orderId: String) {
        engine.firebaseLogRevenue(product.price, product.currency, orderId)
        engine.facebookLogRevenue(product.price, product.currency, orderId)
        engine.tiktokLogRevenue("Purchase", product.price, product.currency, orderId)
        // The adjust log gets revenue only when the config maps "purchase" to a non-empty token;
        // the other three logs get it on every purchase.
        remoteGameConfig?.adjustEventToken("purchase")?.let { engine.adjustLogRevenue(it, product.price, product.currency, orderId) }
    }
}
