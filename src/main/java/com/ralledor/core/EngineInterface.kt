/*
 * Declares the platform-side hooks the core relies on. These cover event and revenue logging for
 * several analytics services, views and prompts that report the user's answer through a
 * PromiseInterface, ad mediation setup and ad display callbacks. It also declares accessors for
 * the timer, tool functions, key-value storages, payment handler, HTTP engine and DNS client.
 * Calls that wait on the user or on setup return promises, while the logging calls return nothing.
 */
package com.ralledor.core

import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.Deregister
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RegionalAgent
import com.ralledor.core.entities.TipsInfo
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.storage.MutableKVStorage
import com.ralledor.core.storage.ReadonlyKVStorage
import com.ralledor.core.utils.DnsClientEngine
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.TimerEngine
import com.ralledor.core.utils.ToolFunctionInterface

interface EngineInterface {
    fun initAdMediation(): PromiseInterface<Unit>
    /**
     * None of the logging calls returns a value, so callers cannot learn whether delivery
     * succeeded.
     */
    fun firebaseLogEvent(name: String, params: Map<String, Any>)
    fun firebaseLogRevenue(price: Double, currency: String, orderId: String)
    fun facebookLogEvent(name: String, params: Map<String, Any>)
    fun facebookLogRevenue(price: Double, currency: String, orderId: String)
    fun facebookLogAdRevenue(price: Double, currency: String)
    fun tiktokLogEvent(name: String, params: Map<String, Any>)
    /**
     * Unlike the other revenue calls, the TikTok variant also takes an event name.
     */
    fun tiktokLogRevenue(name: String, price: Double, currency: String, orderId: String)
    fun tdLogEvent(name: String, params: Map<String, Any>)
    fun trackFirstEvent(name: String, firstCheckId: String, params: Map<String, Any>)
    fun trackLogin(params: Map<String, Any>)
    fun trackUserSet(params: Map<String, Any>)
    /**
     * This overload takes a GameRole directly instead of a parameter map.
     */
    fun trackUserSet(gameRole: GameRole)
    fun trackUserSetOnce(params: Map<String, Any>)
    fun trackUserAdd(params: Map<String, Any>)
    fun showConfirmAgreementView(): PromiseInterface<Unit>
    fun showLoginView(): PromiseInterface<Player>
    fun showConnectNoticeView(): PromiseInterface<Unit>
    fun promptNetworkError()
    fun promptPlayerTokenExpired(): PromiseInterface<Unit>
    /**
     * The three block prompts share one shape: a String expToken in, a Unit promise out.
     */
    fun promptPlayerBlock(expToken: String): PromiseInterface<Unit>
    fun promptDeviceBlock(expToken: String): PromiseInterface<Unit>
    fun promptIPBlock(expToken: String): PromiseInterface<Unit>
    fun promptRealName(credentials: RealNameCredentials, type: RegionalAgent, contentUrl: String): PromiseInterface<Unit>
    /**
     * This is the only prompt whose promise resolves with an Int.
     */
    fun showDMAView(): PromiseInterface<Int>
    fun promptTp(content: String, type: BrowserType)
    fun adjustLogAdRevenue(mediationName: String, price: Double, currency: String, networkName: String, networkPlacement: String, unitId: String, customerDataStr: String)
    fun adjustLogRevenue(eventToken: String, price: Double, currency: String, orderId: String)
    fun adjustLogEvent(eventToken: String, params: Map<String, Any>)
    fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player>
    /**
     * This is the only method resolving with an AdResult; didHideAdCustomer takes the same
     * AdParams and returns nothing.
     */
    fun didShowAdCustomer(adParams: AdParams, customerData: String): PromiseInterface<AdResult>
    fun didHideAdCustomer(adParams: AdParams)
    fun showQuickLoginView(): PromiseInterface<Player>
    fun promptFrozen(tipsInfo: TipsInfo): PromiseInterface<Unit>
    fun promptIDFA(): PromiseInterface<Unit>
    fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit>
    fun getTimer(): TimerEngine
    fun getToolFunctions(): ToolFunctionInterface
    fun getPersistentStorage(): MutableKVStorage
    fun getSessionStorage(): MutableKVStorage
    /**
     * Package settings are the only read-only storage; persistent, session, payment-order and
     * event-log storage are all mutable.
     */
    fun getPackageSettings(): ReadonlyKVStorage
    fun getPaymentHandler(): PaymentHandlerInterface
    fun getPaymentOrderStorage(): MutableKVStorage
    fun getHttpEngine(): RestfulHttpEngine
    fun getEventLogStorage(): MutableKVStorage
    fun getDnsClient(): DnsClientEngine
    fun isEnterBack(): Boolean
}
