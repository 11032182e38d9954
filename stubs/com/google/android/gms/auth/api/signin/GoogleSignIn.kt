// Stand-in for Google Sign-In (not served here): signs in with the account the host configures.
package com.google.android.gms.auth.api.signin

import android.app.Activity

class GoogleSignInAccount(val id: String, val idToken: String, val email: String, val displayName: String)

object GoogleSignIn {
    var configuredAccount: GoogleSignInAccount? = null
    fun signIn(activity: Activity, callback: (GoogleSignInAccount?, Exception?) -> Unit) {
        val account = configuredAccount
        if (account != null) callback(account, null) else callback(null, Exception("No Google account"))
    }
}
