/*
 * Binds the current account to another platform. bind stores a promise in the companion and starts
 * this activity; onCreate picks the promise up, asks for credentials, has the core connect them
 * and settles the promise before finishing. The activity finds its promise only through the
 * companion, so it must be started by bind.
 */
package com.ralledor.sdk.auth.bind

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.common.ui.base.BaseActivity

/**
 * Connects the current account to another platform: asks for its credentials, then has the
 * server bind them; the promise of bind settles with the player.
 */
class BindFragmentActivity : BaseActivity() {
    companion object {
        private var activityPromise: Promise<GamePlayer>? = null

        fun bind(activity: Activity, platform: ConnectPlatform): PromiseInterface<GamePlayer> {
            val promise = Promise<GamePlayer>()
            activityPromise = promise
            activity.startActivity(Intent(activity, BindFragmentActivity::class.java).putExtra("platform", platform.name))
            return promise
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stored promise there is no caller to answer, so the activity just closes.
        val promise = activityPromise ?: return finish()
        val sdkCore = AdapterUtil.sdkCore
        if (sdkCore == null) {
            promise.reject(Throwable("Sdk Core is null"))
            return finish()
        }
        // The extra set by bind must name a ConnectPlatform constant, or valueOf throws.
        val platform = ConnectPlatform.valueOf(intent.getStringExtra("platform") ?: "")
        DialogUtil.credentials(this, platform.platform)
            .then { credentials ->
                isShowLoadingOverlay(true)
                // The connect promise is not chained into the outer one, so the outer otherwise
                // sees only credential failures. Connect results are settled on this inner chain,
                // which finishes the activity either way.
                sdkCore.connect(platform, credentials)
                    .then { promise.resolve(it.reveal) }
                    .otherwise { promise.reject(it) }
                    .eventually { finish() }
            }
            .otherwise {
                promise.reject(it)
                finish()
            }
    }
}
