/*
 * Builds the SDK's login and confirmation dialogs on ActivityUtil's current activity and turns
 * each user choice into a promise. showLoginView and showLoginHistory map a tapped item to a
 * platform. login gathers that platform's credentials through credentials, and loginWith hands
 * them to AdapterUtil.sdkCore. settle forwards an inner promise's outcome to the one already
 * returned to the caller. The dialogs are not cancelable, so only their buttons or items settle
 * the promises, and each call needs a current activity or ActivityUtil throws.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.EmailVerifiedCredentials
import com.ralledor.core.entities.GoogleVerifiedCredentials
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RefreshTokenVerifiedCredentials
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil

/**
 * The SDK's dialogs, shown over the current activity.
 */
object DialogUtil {
    /**
     * Resolves on OK; with cancel, rejects on Cancel.
     */
    fun prompt(message: CharSequence, cancel: Boolean = false): PromiseInterface<Unit> {
        // Without cancel there is no negative button, and with setCancelable(false) the promise
        // can only resolve.
        val out = Promise<Unit>()
        AlertDialog.Builder(ActivityUtil.currentActivity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> out.resolve(Unit) }
            .apply { if (cancel) setNegativeButton(android.R.string.cancel) { _, _ -> out.reject(Throwable("Cancelled")) } }
            .show()
        return out
    }

    /**
     * The text is read from the current activity, so this overload also needs one.
     */
    fun prompt(messageId: Int, cancel: Boolean = false) = prompt(ActivityUtil.currentActivity.getText(messageId), cancel)

    /**
     * Confirms, then has the server delete the account; Cancel leaves it.
     */
    fun showAccountDeletionDialog() {
        // Cancel rejects the prompt and nothing follows. With a null sdkCore, OK does nothing
        // either.
        prompt(R.string.account_deletion_confirm, cancel = true).then { AdapterUtil.sdkCore?.deregister() }
    }

    /**
     * Offers guest, email and Google login; settles with the login's player.
     */
    fun showLoginView(): PromiseInterface<Player> {
        val out = Promise<Player>()
        val activity = ActivityUtil.currentActivity
        // platforms and names must stay in the same order, because the tapped index picks the
        // platform: index 1 is EMAIL.
        val platforms = arrayOf(Platform.DEVICE, Platform.EMAIL, Platform.GOOGLE)
        val names = arrayOf(R.string.login_guest, R.string.login_email, R.string.login_google).map { activity.getText(it) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_title)
            .setCancelable(false)
            .setItems(names.toTypedArray()) { _, which -> settle(out, login(activity, platforms[which])) }
            .show()
        return out
    }

    /**
     * Lists the accounts used on this device, and another account through the login view.
     */
    fun showLoginHistory(histories: Array<LoginHistory>): PromiseInterface<Player> {
        val out = Promise<Player>()
        val activity = ActivityUtil.currentActivity
        // The extra entry comes after all histories. With two histories, indices 0 and 1 are
        // accounts, and index 2 gets null from getOrNull and opens showLoginView.
        val names = histories.map { "${it.nickname} (${it.platform.platform})" } + activity.getString(R.string.login_other)
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_title)
            .setCancelable(false)
            .setItems(names.toTypedArray()) { _, which ->
                val history = histories.getOrNull(which)
                // A stored account logs in again with its saved refresh token and platform string,
                // not with its original platform credentials.
                settle(out, if (history == null) showLoginView() else loginWith(Platform.REFRESH_TOKEN,
                    RefreshTokenVerifiedCredentials(history.refreshToken.token, history.platform.platform)))
            }
            .show()
        return out
    }

    private fun login(activity: Activity, platform: Platform): PromiseInterface<Player> {
        val out = Promise<Player>()
        // A credentials failure, such as Cancel in the email dialog, rejects out directly.
        // Otherwise the server login's outcome is forwarded.
        credentials(activity, platform).then { settle(out, loginWith(platform, it)) }.otherwise { out.reject(it) }
        return out
    }

    /**
     * With no sdkCore the result is an already rejected promise rather than a throw, so callers
     * handle both cases through otherwise.
     */
    fun loginWith(platform: Platform, credentials: PlatformCredentials): PromiseInterface<Player> =
        AdapterUtil.sdkCore?.loginWithPlatform(platform, credentials) ?: Promise.rejectedPromise(Throwable("Sdk Core is null"))

    /**
     * Links a promise made later to one already handed to the caller.
     */
    private fun <T> settle(out: Promise<T>, from: PromiseInterface<T>) {
        from.then { out.resolve(it) }.otherwise { out.reject(it) }
    }

    /**
     * What proves the player on a platform: the device, an email and password asked here, or the
     * Google account signed in on the device.
     */
    fun credentials(activity: Activity, platform: Platform): PromiseInterface<PlatformCredentials> {
        val out = Promise<PlatformCredentials>()
        // Any platform other than EMAIL and GOOGLE, DEVICE included, resolves at once with device
        // credentials and shows nothing.
        when (platform) {
            Platform.EMAIL -> {
                val email = EditText(activity).apply { tag = "email"; setHint(R.string.login_email) }
                val password = EditText(activity).apply {
                    tag = "password"
                    setHint(R.string.password)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // On OK the email is trimmed, while the password is taken exactly as typed.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.login_email)
                    .setView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(email); addView(password) })
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        out.resolve(EmailVerifiedCredentials(email.text.toString().trim(), password.text.toString()))
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> out.reject(Throwable("Cancelled")) }
                    .show()
            }
            // A null account rejects with error; the !! throws if error is null as well.
            Platform.GOOGLE -> GoogleSignIn.signIn(activity) { account, error ->
                if (account != null) out.resolve(GoogleVerifiedCredentials(account.idToken, account.displayName)) else out.reject(error!!)
            }
            else -> out.resolve(DeviceVerifiedCredentials())
        }
        return out
    }
}
