/*
 * Sets Firebase remote config test values before or between app starts and checks what the app
 * shows from them: a status message bar, one-time dialogs, and in-app update flows. The update
 * flows run on the FakeAppUpdateManager the activity exposes. One-time dialogs are read from
 * Robolectric's record of shown dialogs and are told apart from other dialogs by containing an
 * "OK" text. One test calls the one-time dialog manager's fetch on background threads, to check
 * that overlapping fetches never show a dialog twice.
 */
package dk.jp.android

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.TestApp.Companion.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** What remote config brings at the start: the status bar, the one-time dialogs and the update prompt. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /** The titles of the one-time dialogs showing now (the consent dialog aside). */
    private fun oneTimeDialogs(): List<String> = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)
        .map { texts(it.window!!.decorView) }.filter { "OK" in it }.map { it.first() }

    private fun dismissOneTimeDialog() {
        // Dismisses the first showing one-time dialog; settle lets the next one by priority
        // appear.
        ShadowDialog.getShownDialogs().first { it.isShowing && "OK" in texts(it.window!!.decorView) }.dismiss()
        app.settle(1)
    }

    /**
     * Builds a one-time message's JSON. Its start lies in the past and its default end far ahead,
     * so the message is current unless a past end is passed in.
     */
    private fun oneTimeMessage(uuid: String, title: String, priority: Int, end: String = "2099-01-01T00:00") =
        """{"uuid":"$uuid","title":"$title","body":"Læs mere i appen.","start":"2020-01-01T00:00","end":"$end","priority":$priority}"""

    @Test
    fun aFetchSkippedWhileAnotherRunsLeavesItsLockSoNoDialogShowsTwice() {
        val activity = app.start()
        val message = "one_time_message_news" to oneTimeMessage("d4", "Ny funktion", 1)
        // Each fetch runs on its own thread and blocks there, so fetches can overlap while the
        // main thread stays idle.
        val fetch = { thread { runBlocking { activity.oneTimeDialogManager.fetchStatusMessage(WeakReference<AppCompatActivity>(activity)) } } }
        FirebaseRemoteConfig.setTestValues(mapOf(message))
        // The first fetch waits for the main thread to show its dialog; a second one meanwhile is skipped
        val first = fetch()
        Thread.sleep(1000)
        fetch().join()
        // Remote config changes again before a third fetch
        FirebaseRemoteConfig.setTestValues(mapOf(message, "one_time_message_old" to oneTimeMessage("c3", "Gammel besked", 9, end = "2021-01-01T00:00")))
        val third = fetch()
        Thread.sleep(1000)
        // settle runs the main thread only now, letting the waiting fetches finish.
        app.settle(1)
        first.join()
        third.join()
        // Exactly one dialog: the current message once, and the expired message never.
        assertEquals(listOf("Ny funktion"), oneTimeDialogs())
    }

    @Test
    fun theStatusMessageShowsItsBarAndOneTimeDialogsShowOnceEachByPriorityWithinTheirDates() {
        val values = mapOf(
            "status_message" to "Vi har driftsforstyrrelser",
            "one_time_message_terms" to oneTimeMessage("a1", "Nye vilkår", 1),
            "one_time_message_frontpage" to oneTimeMessage("b2", "Ny forside", 5),
            "one_time_message_old" to oneTimeMessage("c3", "Gammel besked", 9, end = "2021-01-01T00:00"),
        )
        FirebaseRemoteConfig.setTestValues(values)
        val activity = app.start()
        assertTrue(activity.binding!!.messageContainer.visibility == View.VISIBLE)
        assertTrue(shown(activity).toString(), "Vi har driftsforstyrrelser" in shown(activity))
        // Priority 5 shows before priority 1, and the message whose end has passed never shows,
        // despite its priority of 9.
        assertEquals(listOf("Ny forside"), oneTimeDialogs())
        dismissOneTimeDialog()
        assertEquals(listOf("Nye vilkår"), oneTimeDialogs())
        dismissOneTimeDialog()
        assertEquals(emptyList<String>(), oneTimeDialogs())
        activity.finish()

        // Remote config changes (the status is cleared); the dialogs already seen don't show again
        FirebaseRemoteConfig.setTestValues(values + ("status_message" to ""))
        val next = app.start()
        // The new start reuses the same uuids, so no dialog shows again, and the empty status
        // message hides the bar.
        assertEquals(emptyList<String>(), oneTimeDialogs())
        assertFalse(next.binding!!.messageContainer.visibility == View.VISIBLE)
    }

    @Test
    fun anUpdateTheStoreReportsIsOfferedFlexiblyAndInstallsOnRestart() {
        FirebaseRemoteConfig.setTestValues(mapOf("update_info" to "flexible"))
        val first = app.start()
        // The activity's update manager is the testing fake, so updates are staged by hand.
        val store = first.appUpdateManager as FakeAppUpdateManager
        assertFalse(store.isConfirmationDialogVisible)
        first.finish()

        // The update is staged after the first start, so only the next start finds it.
        store.setUpdateAvailable(2)
        val activity = app.start()
        assertTrue(store.isConfirmationDialogVisible)
        assertFalse(store.isImmediateFlowVisible)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        app.settle(1)
        // Once the download completes, tapping the restart action shows the fake's install splash.
        app.tap(activity, "Genstart", 1)
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun theUpdateModeFromRemoteConfigChoosesTheStoresFlowAndAnUnknownModeOffersNone() {
        val first = app.start()
        val store = first.appUpdateManager as FakeAppUpdateManager
        store.setUpdateAvailable(2)
        first.finish()

        // A mode of "later" opens neither flow.
        FirebaseRemoteConfig.setTestValues(mapOf("update_info" to "later"))
        app.start().finish()
        assertFalse(store.isImmediateFlowVisible || store.isConfirmationDialogVisible)

        FirebaseRemoteConfig.setTestValues(mapOf("update_info" to "IMMEDIATE"))
        app.start().finish()
        // IMMEDIATE opens the immediate flow and not the flexible confirmation dialog.
        assertTrue(store.isImmediateFlowVisible)
        assertFalse(store.isConfirmationDialogVisible)
    }
}
