// Stand-in for Firebase Cloud Messaging's message (not served here): the data payload, the
// notification part, time to live (seconds) and sent time, as a test builds them.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
    val ttl: Int = 0,
    val sentTime: Long = 0L,
) {
    class Notification(val title: String?, val body: String?)
}
