/*
 * Runs a runtime-permission request in its own activity and reports the outcome through a promise
 * kept in the companion. startSelf stores the promise and launches the activity. onCreate may
 * first show the guide text through DialogUtil.prompt, and request then asks only for permissions
 * not yet granted. settle resolves or rejects the stored promise and finishes the activity.
 */
package com.ralledor.sdk.permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.common.ui.base.BaseActivity

/**
 * Asks for permissions, after the game's guide text when asked; the promise of startSelf
 * resolves when all are granted and rejects otherwise.
 */
class PermissionActivity : BaseActivity() {
    companion object {
        /**
         * One slot is shared by all launches. A second startSelf before the first settles replaces
         * it, and the earlier promise is no longer reachable here.
         */
        private var activityPromise: Promise<Unit>? = null

        fun startSelf(activity: Activity, permissions: Array<String>, content: Array<String>, isGuide: Boolean): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            activityPromise = promise
            activity.startActivity(
                Intent(activity, PermissionActivity::class.java)
                    .putExtra("permissions", permissions)
                    .putExtra("content", content)
                    .putExtra("isGuide", isGuide)
            )
            return promise
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent.getStringArrayExtra("permissions") ?: emptyArray()
        val content = intent.getStringArrayExtra("content") ?: emptyArray()
        // The guide appears only when isGuide is true and there is text, with each content entry
        // on its own line. The default true applies only if the extra is missing.
        if (intent.getBooleanExtra("isGuide", true) && content.isNotEmpty()) {
            DialogUtil.prompt(content.joinToString("\n")).then { request(permissions) }
        } else {
            request(permissions)
        }
    }

    private fun request(permissions: Array<String>) {
        // If every permission is already granted, or the list is empty, the promise resolves
        // without a system dialog.
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) settle(true) else requestPermissions(missing.toTypedArray(), 1)
    }

    /**
     * The result counts as granted only if every answered permission was granted. An empty result,
     * as an interrupted request gives, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        settle(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })

    private fun settle(granted: Boolean) {
        if (granted) activityPromise?.resolve(Unit) else activityPromise?.reject(Throwable("Permission denied"))
        // finish runs on both outcomes.
        finish()
    }
}
