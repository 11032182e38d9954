/*
 * Builds one plain-text share intent from all contents and opens the system chooser. The promise
 * reports only whether the chooser started, not whether anything was shared.
 */
package com.ralledor.sdk.share

import android.app.Activity
import android.content.Intent
import com.ralledor.core.entities.ShareContent
import com.ralledor.core.entities.ShareResult
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

/**
 * Shares through the system's share sheet.
 */
object ShareKit {
    /**
     * ShareResult(true) here only means the chooser opened.
     */
    fun share(activity: Activity, content: ShareContent): PromiseInterface<ShareResult> =
        share(activity, arrayOf(content)).then { ShareResult(true) }

    fun share(activity: Activity, contents: Array<ShareContent>): PromiseInterface<Unit> {
        // Each content becomes "text url" with empty parts dropped, and contents are joined by
        // newlines: ("Hi","") and ("","u") give "Hi\nu".
        val text = contents.joinToString("\n") { listOf(it.text, it.url).filter(String::isNotEmpty).joinToString(" ") }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        return try {
            activity.startActivity(Intent.createChooser(send, null))
            Promise.resolvedPromise(Unit)
        } catch (e: Exception) {
            Promise.rejectedPromise(e)
        }
    }
}
