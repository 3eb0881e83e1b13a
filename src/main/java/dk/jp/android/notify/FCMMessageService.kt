/*
 * Turns each incoming Firebase Cloud Messaging message into a high-priority system notification,
 * provided the user has notifications enabled for the app. The message text, id and URL are read
 * from the data payload under keys held in string resources, and the text falls back to the
 * notification body. Those keys are also recorded in Crashlytics and added as extras on an intent
 * that opens ArticleListActivity when the notification is tapped. On API 26 and up the common
 * channel is created before posting. Any exception is logged to Crashlytics and the message is
 * dropped.
 */
package dk.jp.android.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.R.drawable as DrawableRes
import app.util.nonBlankOrNull

class FCMMessageService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val crashlytics = Firebase.crashlytics
        try {
            val notificationManager = NotificationManagerCompat.from(applicationContext)

            // Nothing is built or logged when the user has turned notifications off for the app.
            if (!notificationManager.areNotificationsEnabled()) {
                return
            }

            // The same resource keys are used to read the payload, as Crashlytics key names and as
            // intent extra names, so the activity must read its extras under these keys.
            val keyMessage = getString(AppStringResources.firebase_cloud_messages_key_message)
            val keyId = getString(AppStringResources.firebase_cloud_messages_key_id)
            val keyUrl = getString(AppStringResources.firebase_cloud_messages_key_url)

            val dkMessage = remoteMessage.data[keyMessage]

            val (dkId, dkUrl) = remoteMessage.data[keyId] to remoteMessage.data[keyUrl]

            // The TTL is converted from seconds to milliseconds, for example 3600 becomes 3600000;
            // a null result means no timeout is set further down.
            val ttlMillis = try {
                remoteMessage.ttl * 1000L
            } catch (e: Exception) {
                JPLog.logCrash(crashlytics, "FCMessageService", e.fillInStackTrace(), "")
                null
            }

            // Data-payload text takes precedence over the notification body; if both are absent
            // the notification has no content text.
            val message = dkMessage ?: remoteMessage.notification?.body

            crashlytics.setCustomKey(keyId, dkId ?: "")
            crashlytics.setCustomKey(keyUrl, dkUrl ?: "")
            crashlytics.setCustomKey(keyMessage, message ?: "")

            // A missing or blank title is replaced by the app name.
            val title = remoteMessage.notification?.title?.nonBlankOrNull()
                ?: getString(AppStringResources.app_name)

            val notificationChannel = NOTIFICATION_CHANNEL_COMMON
            val priority = NotificationCompat.PRIORITY_HIGH

            // This value serves as both the notification id and the PendingIntent request code;
            // "12345" gives 12345, while a non-numeric id is logged and the current time is used
            // instead, truncated to its low 32 bits by toInt.
            val uniqueId = dkId?.let { notificationIdString ->
                try {
                    notificationIdString.toInt()
                } catch (e: NumberFormatException) {
                    JPLog.logCrash(crashlytics, "FCMessageService", e.fillInStackTrace(), "")
                    null
                }
            } ?: System.currentTimeMillis().toInt()

            val notificationBuilder = NotificationCompat.Builder(this, notificationChannel)
                .setSmallIcon(DrawableRes.ic_logo_simple_notification, 100)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(message)
                )
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(priority)
                .setContentText(message)
                .setWhen(remoteMessage.sentTime)
                .setShowWhen(remoteMessage.sentTime > 0)

            ttlMillis?.let { notificationBuilder.setTimeoutAfter(it) }

            val intent = Intent(this, ArticleListActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            dkId?.also { intent.putExtra(keyId, it) }
            dkUrl?.also { intent.putExtra(keyUrl, it) }

            // Because the request code differs per notification, taps on different notifications
            // keep their own extras; FLAG_UPDATE_CURRENT only replaces extras when the same id
            // arrives again.
            val pendingIntent = PendingIntent.getActivity(
                this, uniqueId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            notificationBuilder.setContentIntent(pendingIntent)

            try {
                // The channel under the older id is deleted on every message; a failure here is
                // logged and does not stop the notification from being posted.
                @Suppress("DEPRECATION") val oldNotificationChannelId = "notification_channel_common"

                notificationManager.deleteNotificationChannel(oldNotificationChannelId)
            } catch (e: Exception) {
                JPLog.logCrash(crashlytics, "FCMessageService", e.fillInStackTrace())
            }

            // Channels exist only from API 26; creating one whose id already exists keeps the
            // user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Configure the notification channel.
                val notificationChannelDescription = getString(AppStringResources.notification_channel_common_name)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(notificationChannel, notificationChannelDescription, importance)
                    .also { notificationChannel ->
                        notificationChannel.enableVibration(true)
                        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
                notificationManager.createNotificationChannel(channel)
            }

            // Posting under an id that is already shown replaces that notification.
            notificationManager.notify(uniqueId, notificationBuilder.build())

        } catch (e: Exception) {
            JPLog.logCrash(crashlytics, "FCMessageService", e.fillInStackTrace())
        }
    }

    /**
     * The new token is only logged here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        JPLog.logInfo("FCMessageService", "Got a new Token")
    }

    companion object {
        /**
         * The same id is passed to the builder and used to create the channel.
         */
        private const val NOTIFICATION_CHANNEL_COMMON = "NOTIFICATION_CHANNEL_COMMON"
    }
}
