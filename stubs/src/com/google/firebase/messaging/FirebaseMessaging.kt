// Stand-in for Firebase Cloud Messaging (not served here): hands out a device token and keeps the
// topics the app subscribes to; no server sends messages, a test delivers them (deliver).
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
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

        /** As FCM's server would: starts the app's messaging service, found in its manifest, with this message. */
        fun deliver(context: Context, message: RemoteMessage) {
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
            val service = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo
            context.startService(message.toIntent(intent.setClassName(service.packageName, service.name)))
        }
    }
}

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.getInstance()
