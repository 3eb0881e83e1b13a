/*
 * Checks sharing and gifting from an article footer in ArticleListActivity. Articles are opened by
 * id, footer buttons are tapped by their text, and the latest dialog's texts are read to check the
 * gift sheet. The gift test depends on its order: set the backend limit to one, lock article
 * 100001, sign in with gift access, give 100002 once, then check that the count shows zero and
 * that 100001 offers no more gifts.
 */
package dk.jp.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Sharing and gifting an article from its footer. A tall screen lays the whole article out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class GiftTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    private fun open(activity: ArticleListActivity, id: String) {
        activity.openArticle(id)
        app.settle(3)
    }

    /**
     * Joins every text in the latest dialog, so a failed assertion shows the whole sheet.
     */
    private fun sheet() = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString(" / ")

    @Test
    fun shareSendsTheArticlesTitleAndAddress() {
        val activity = app.start()
        open(activity, "100001")
        app.tap(activity, "Del")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("Byrådet vedtager ny plan for havnen", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // Both the share text and the gift link are built from the backend port in the bff.port
        // system property.
        assertEquals("https://localhost:" + System.getProperty("bff.port") + "/content/article/100001", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aGiftByClipboardCopiesTheBackendsLinkAndCountsDownToTheLimitSheet() {
        // The backend allows exactly one gift, so a single copy reaches the limit.
        app.backend.setGiftLimit(1)
        val store = app.backend.store()
        // The replacement needs the exact line break and two-space indent of the stored JSON; if
        // the text differs, nothing changes.
        store.put("articles/100001", store.get("articles/100001").replace("\n  \"locked\": false,", "\n  \"locked\": true,"))
        val activity = app.signedIn(UserAccess(hasAccess = true, hasGiftAccess = true))

        open(activity, "100002")
        // Offline the panel says so, and its retry, once online again, loads the statistics
        app.setNetwork(available = false)
        app.tap(activity, "Giv artikel")
        assertTrue(sheet(), sheet().contains(activity.getString(R.string.bottom_sheet_dialog_fragment_missing_internet_connection_gift_description)))
        app.setNetwork(available = true)
        app.tap(activity, activity.getString(R.string.bottom_sheet_dialog_fragment_missing_internet_connection_call_to_action))
        // Once online again, the retry must load the statistics: 1 of 1 left.
        assertTrue(sheet(), sheet().contains("Du har 1 af 1 tilbage."))
        app.tap(activity, "Kopiér link", seconds = 2)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link, link.startsWith("https://localhost:" + System.getProperty("bff.port") + "/giftToken/"))
        assertTrue(shown(activity).toString(), shown(activity).contains("Linket er kopieret"))

        app.tap(activity, "Giv artikel")
        // After one gift, the count must read 0 of 1; the dialog is dismissed so the next sheet is
        // the newest dialog.
        assertTrue(sheet(), sheet().contains("Du har 0 af 1 tilbage."))
        ShadowDialog.getLatestDialog().dismiss()

        open(activity, "100001")
        app.tap(activity, "Giv artikel")
        // The locked article 100001, opened with no gifts left, must show the limit sheet.
        assertTrue(sheet(), sheet().contains("Du har givet alle dine artikler"))
    }

    @Test
    fun loggedOutTheGiftPanelAsksForLogin() {
        val activity = app.start()
        open(activity, "100002")
        app.tap(activity, "Giv artikel")
        assertTrue(sheet(), sheet().contains("Log ind"))
    }
}
