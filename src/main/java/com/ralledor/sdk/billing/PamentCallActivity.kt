/*
 * Runs an in-game purchase inside a short-lived screen and hands the outcome back through a
 * promise. startSelf stores a fresh promise in the companion, starts this activity with the
 * product id and extension as extras, and returns that promise. onCreate then calls the SDK core's
 * purchase, settles the stored promise with its result or error, and finishes. If the core is
 * unavailable, the promise is rejected at once.
 */
package com.ralledor.sdk.billing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.entities.PurchaseEvent
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.base.BaseActivity

/**
 *
 * 支付中转界面：发起购买，并通过 startSelf 返回的 Promise 回传结果
 */
class PamentCallActivity : BaseActivity() {
    private var productId = ""
    private var ext = ""

    companion object {
        /**
         * Shared by all instances, and each startSelf call replaces it, so only the caller of the
         * most recent launch gets settled.
         */
        private var activityPromise: Promise<PurchaseResult>? = null
        fun startSelf(
            activity: Activity,
            productId: String,
            extensionParam: String?
        ): PromiseInterface<PurchaseResult> {
            activityPromise = Promise()
            activity.startActivity(
                Intent().setClass(
                    activity,
                    PamentCallActivity::class.java
                ).putExtra(
                    "gameProductId", productId
                ).putExtra("gameExtension", extensionParam)
            )
            return activityPromise!!
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AdapterUtil.isSdkCoreInit()) {
            activityPromise?.reject(Throwable("Sdk Core is null"))
            finish()
            return
        }
        // Bundle.getString with a default returns "" when the extra is absent or null, so a null
        // extensionParam reaches purchase as "".
        productId = intent.extras?.getString("gameProductId", "") ?: ""
        ext = intent.extras?.getString("gameExtension", "") ?: ""
        AdapterUtil.getSdkCore()?.apply {
            setContentView(R.layout.common_empty)
            isShowLoadingOverlay(true)
            purchase(productId, ext, PurchaseEvent.DELIVERED).also {
                it.then { value ->
                    activityPromise?.resolve(value)
                }
                it.otherwise { error ->
                    mdebug("PaymentCallActivity -> purchase -> fail -> ${error.message}")
                    activityPromise?.reject(error)
                }
                // Runs after either outcome, so the overlay is hidden and the screen closes
                // whether the purchase succeeds or fails.
                it.eventually {
                    isShowLoadingOverlay(false)
                    finish()
                }
                // Returning here means the rejection below runs only when getSdkCore yields null
                // despite the init check passing.
                return
            }
        }
        activityPromise?.reject(Throwable("Sdk Core is null"))
        finish()
    }

}
