/*
 * Checks push handling in Robolectric. A RemoteMessage is delivered through FirebaseMessaging, and
 * the service that delivery asked to start is built and started by hand. The single notification
 * this produces is inspected, and its content intent is fed into a new ArticleListActivity. The
 * second test checks that the news topic subscription is dropped when the notification setting is
 * switched off in settings.
 */
package dk.jp.android

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.messaging
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.notify.FCMMessageService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages: a message becomes a notification whose tap opens its article; the topic follows the setting. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    @Test
    fun aPushMessageShowsANotificationWhoseTapOpensItsArticle() {
        val context = RuntimeEnvironment.getApplication()
        FirebaseMessaging.deliver(context, RemoteMessage(mapOf("message" to "Regionen åbner to nye akutklinikker", "id" to "100002"), RemoteMessage.Notification("Breaking", null)))
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given one start command.
        Robolectric.buildService(FCMMessageService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)

        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notifications).allNotifications.single()
        // The message lands on the common channel, with its notification title and message text.
        assertEquals("NOTIFICATION_CHANNEL_COMMON", notification.channelId)
        assertEquals("Breaking", shadowOf(notification).contentTitle)
        assertEquals("Regionen åbner to nye akutklinikker", shadowOf(notification).contentText)

        // Network is set available before the activity starts, so the article can load.
        app.setNetwork(available = true)
        // The notification's pending intent holds the intent that opens the article; the activity
        // is built and set up from it.
        val activity = Robolectric.buildActivity(ArticleListActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        app.settle()
        assertTrue(activity.currentFragment is ArticleViewFragment)
        // endsWith accepts a shown text that has more before the title.
        assertTrue(shown(activity).toString(), shown(activity).any { it.endsWith("Regionen åbner to nye akutklinikker") })
    }

    @Test
    fun theNewsTopicFollowsTheNotificationSetting() {
        val activity = app.start()
        // The news topic is subscribed from the start, before any consent.
        assertTrue("nyheder" in Firebase.messaging.topics)
        app.tap(activity, "Accept all")
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        app.settle(2)
        app.tap(activity, "Push-notifikationer", 1)
        assertFalse("nyheder" in Firebase.messaging.topics)
    }
}
