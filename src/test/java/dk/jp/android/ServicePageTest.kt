/*
 * Opens the drawer's service page with app.choose and checks its error-and-retry path and where
 * its links lead outside the app. tapLink() calls the body's link listener directly, and each
 * check reads the intent recorded for the tap just made.
 */
package dk.jp.android

import android.content.Intent
import android.text.Spanned
import app.util.LinkHighlightMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.features.articleList.ArticleListActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's service page ("Kundeservice" in the stand-in's menu), shown in the app. */
@RunWith(RobolectricTestRunner::class)
class ServicePageTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /**
     * The page's body text, used both to find the body's TextView and to tell that the page has
     * loaded.
     */
    private val text = "Vi svarer hverdage fra 8 til 16."

    @Test
    fun withTheBackendStoppedTheErrorViewsRetryLoadsThePageOnceItIsBack() {
        val activity = app.start()
        // The port is read before the backend stops, so the restart reuses it and the host the app
        // was configured with still answers.
        val port = System.getProperty("bff.port").toInt()
        // Because the backend is stopped before the entry is chosen, the page load fails and the
        // universal technical error is shown.
        app.backend.stop()
        app.choose(activity, "Kundeservice")
        assertTrue(shown(activity).contains(activity.getString(R.string.bottom_sheet_dialog_fragment_technical_error_universal)))

        app.backend.startTls(port)
        app.tap(activity, activity.getString(R.string.bottom_sheet_dialog_fragment_technical_error_call_to_action))
        assertTrue(shown(activity).toString(), shown(activity).any { text in it })
        assertEquals("Kundeservice", activity.binding!!.toolbar.title.toString())
    }

    /**
     * Taps the link through the text's movement method, as its touch handling does once it has found
     * the link under the finger (Robolectric's text metrics are too rough to aim a touch).
     */
    private fun tapLink(activity: ArticleListActivity, link: String) {
        val body = find<TextView>(activity.window.decorView).first { it.isShown && text in it.text }
        val spanned = body.text as Spanned
        // The span is found by the text it covers, not by its URL, so each test names a link as
        // the reader sees it.
        val span = spanned.getSpans(0, spanned.length, URLSpan::class.java).first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == link }
        // The private listener is read from LinkHighlightMovementMethod, so the body's movement
        // method must be of that class or the read fails.
        val listener = LinkHighlightMovementMethod::class.java.getDeclaredField("onLinkClickListener").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (listener.get(body.movementMethod) as (String?) -> Boolean).invoke(span.url)
        app.settle(1)
    }

    @Test
    fun itsLinksOpenOutsideTheAppAndMailGoesToAMailApp() {
        val activity = app.start()
        app.choose(activity, "Kundeservice")

        tapLink(activity, "vores vilkår")
        // nextStartedActivity removes the intent it returns, so each check sees only the intent of
        // the tap just before it.
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.example.com/vilkaar", web.data.toString())

        tapLink(activity, "kundeservice@example.com")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("kundeservice@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        // Without a mail app a message says so
        shadowOf(activity.application).checkActivities(true)
        tapLink(activity, "kundeservice@example.com")
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.activity_not_found, "mailto")))
    }
}
