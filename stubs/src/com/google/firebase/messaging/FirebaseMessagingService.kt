// Stand-in for Firebase Cloud Messaging's service (not served here): a plain Service whose
// onMessageReceived/onNewToken a caller (or a test) invokes directly; nothing arrives from a server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
