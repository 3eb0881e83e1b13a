// Stand-in for Firebase Cloud Messaging (not served here): hands out a device token and keeps the
// topics the app subscribes to; no message arrives from a server.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseMessaging private constructor() {
    val topics = mutableSetOf<String>()
    private val deviceToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics += topic
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics -= topic
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.getInstance()
