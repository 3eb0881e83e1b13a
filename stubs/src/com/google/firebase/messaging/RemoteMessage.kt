// Stand-in for Firebase Cloud Messaging's message (not served here): the data payload, the
// notification part, time to live (seconds) and sent time, as a test builds them; it travels to
// the app's messaging service in an intent.
package com.google.firebase.messaging

import android.content.Intent

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
    val ttl: Int = 0,
    val sentTime: Long = 0L,
) {
    class Notification(val title: String?, val body: String?)

    internal fun toIntent(intent: Intent): Intent = intent
        .putExtra("data", HashMap(data))
        .putExtra("notification", notification != null)
        .putExtra("title", notification?.title)
        .putExtra("body", notification?.body)
        .putExtra("ttl", ttl)
        .putExtra("sentTime", sentTime)

    companion object {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        internal fun fromIntent(intent: Intent) = RemoteMessage(
            (intent.getSerializableExtra("data") as? Map<String, String>).orEmpty(),
            if (intent.getBooleanExtra("notification", false)) Notification(intent.getStringExtra("title"), intent.getStringExtra("body")) else null,
            intent.getIntExtra("ttl", 0),
            intent.getLongExtra("sentTime", 0L),
        )
    }
}
