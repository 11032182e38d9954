// Stand-in for Firebase Messaging (not served here): the token is a random id made once and returned in a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

object FirebaseMessaging {
    private val id = UUID.randomUUID().toString()
    fun getInstance() = this
    val token: Task<String> get() = Task(id)
}
