// Stand-in for Firebase Crashlytics (not served here): log lines are kept in memory.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

object FirebaseCrashlytics {
    val logs = mutableListOf<String>()
    fun log(message: String) { logs += message }
}

val Firebase.crashlytics get() = FirebaseCrashlytics
