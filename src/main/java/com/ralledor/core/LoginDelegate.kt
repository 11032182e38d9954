package com.ralledor.core

import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Player
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

/**
 * Hands a login to a view of the host: the login view, or the list of accounts used on this device.
 */
class LoginDelegate private constructor(private val view: () -> PromiseInterface<Player>) {
    fun takeDelegation(deferred: Promise<Player>) {
        view().then { deferred.resolve(it) }.otherwise { deferred.reject(it) }
    }

    companion object {
        fun fallback() = LoginDelegate { SdkContext.engine.showLoginView() }

        fun forHistory(accounts: Array<LoginHistory>) = LoginDelegate { SdkContext.engine.showLoginHistory(accounts) }
    }
}

object LoginHistoryCache {
    var histories: Array<LoginHistory> = emptyArray()
}
