/*
 * Drives the consent flow through Robolectric: the first-start dialog, the Firebase collection
 * switches and the web embed behind its consent placeholder. It also covers the consent store, the
 * retrying loader and the observer list, each used on its own. RecordingWebView counts every URL
 * handed to a web view, so the tests can tell how often an embed was loaded. The
 * ArticleListActivity tests depend on the order the UI imposes: answer the dialog, open the storm
 * article, then act on the embed's frame.
 */
package dk.jp.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import dk.jp.android.utils.FullscreenDialogFragment
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import app.util.TriState
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.performance
import consent.LoadWithRetryCoroutine
import consent.UsercentricsConsentManagement
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import databinding.WebContentFrameBinding
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.android.features.webContent.JPWebView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Keeps every URL the app's web views are told to load (the shadow remembers only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        // Appending before calling the shadow keeps its own last-URL bookkeeping working as well.
        loaded += url
        super.loadUrl(url)
    }

    companion object {
        /**
         * One list shared by all instances and tests, which is why ConsentTest empties it each
         * time it builds its TestApp.
         */
        val loaded = mutableListOf<String>()
    }
}

/**
 * The 4000 dp tall screen lets the whole article lay out, and RecordingWebView is installed as the
 * WebView shadow for every test here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp", shadows = [RecordingWebView::class])
class ConsentTest {
    private val app = TestApp().also { RecordingWebView.loaded.clear() }

    @After
    fun stop() = app.stop()

    /** Taps the shown consent dialog's button with this text. */
    private fun answerDialog(choice: String) {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Picks the first button whose text equals the choice; if there is none, first throws and
        // the test fails.
        find<Button>(dialog.window!!.decorView).first { it.text == choice }.performClick()
        app.settle(1)
        assertFalse(dialog.isShowing)
    }

    private fun embed(activity: ArticleListActivity) = find<JPWebView>(activity.window.decorView).single()

    /**
     * The placeholder and the embed share one frame, so binding the embed's parent reaches both.
     */
    private fun consentPlaceholder(activity: ArticleListActivity) = WebContentFrameBinding.bind(embed(activity).parent as View).consentPlaceholder

    @Test
    fun aFirstStartAsksForConsentAndTheChoiceGatesTheEmbedsAndAnalytics() {
        val activity = app.start()
        // Kept so the test can later show that the consent button opens a new dialog, not the same
        // one.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains("Privacy settings"))
        answerDialog("Deny all")
        // Denying everything is expected to switch off analytics, performance and Crashlytics
        // collection together.
        assertFalse(Firebase.analytics.collectionEnabled)
        assertFalse(Firebase.performance.isPerformanceCollectionEnabled)
        assertFalse(Firebase.crashlytics.collectionEnabled)

        // The article's embed stays behind its placeholder
        openStormArticle(activity)
        assertTrue(consentPlaceholder(activity).isShown)
        assertFalse(embed(activity).isShown)
        val url = "https://www.youtube.com/embed/storm"
        // The placeholder must keep the embed from loading at all, not just hide it.
        assertEquals(0, loads(url))

        // Its button opens the consent dialog again; accepting loads the embed in the open article
        WebContentFrameBinding.bind(embed(activity).parent as View).consentButton.performClick()
        app.settle(1)
        // The button must create a fresh dialog instance.
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        answerDialog("Accept all")
        // Exactly one load, in the article that is already open, without reopening it.
        assertEquals(1, loads(url))
        assertFalse(consentPlaceholder(activity).isShown)
        assertTrue(Firebase.analytics.collectionEnabled)
        assertTrue(Firebase.crashlytics.collectionEnabled)

        // A later start asks no more
        val answered = ShadowDialog.getLatestDialog()
        // A second activity is built; if it showed a new consent dialog, the latest dialog would
        // differ from the one answered.
        Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        app.settle()
        assertSame(answered, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aFlagIsGivenOnlyWhenItsServiceWasAccepted() = runBlocking {
        // Built directly on the application context, so these checks do not go through app.start
        // or the dialog.
        val consent = UsercentricsConsentManagement(RuntimeEnvironment.getApplication())
        // Never set: no consent
        assertEquals(TriState.UNINITIALIZED, consent.getExternalWebConsent())
        assertFalse(consent.isExternalWebContentEnabled())

        // A service in both lists counts as accepted; one in neither is saved as denied
        consent.saveConsents(Pair(listOf("ExternalWebContent", "GemiusCookies"), listOf("GemiusCookies", "FirebaseAnalytics")))
        assertTrue(consent.isExternalWebContentEnabled())
        assertTrue(consent.isGemiusCookiesEnabled())
        assertEquals(TriState.FALSE, consent.getAnalyticsConsent())
        assertEquals(TriState.FALSE, consent.getSnowplowConsent())
        assertFalse(consent.isSendingTrackingInfoToSnowplowEnabled())
    }

    @Test
    fun aLoadThatWorksRunsNoFailureHandlerAndOneThatThrowsDoes() = runBlocking {
        val consent = UsercentricsConsentManagement(RuntimeEnvironment.getApplication())
        var failures = 0
        // The continuation ignores its result. The lambda that returns normally must leave the
        // failure handler uncalled, so failures stays 0.
        LoadWithRetryCoroutine(consent, Continuation(EmptyCoroutineContext) {}, {}, { failures++ }).run()
        assertEquals(0, failures)
        // error() throws IllegalStateException, which is expected to run the failure handler
        // exactly once.
        LoadWithRetryCoroutine(consent, Continuation(EmptyCoroutineContext) {}, { error("no load") }, { failures++ }).run()
        assertEquals(1, failures)
    }

    @Test
    fun onlyRegisteredObserversHearOfAChange() {
        val consent = UsercentricsConsentManagement(RuntimeEnvironment.getApplication())
        val heard = mutableListOf<String>()
        val kept = object : ConsentsHaveBeenUpdatedInterface { override suspend fun handleConsentUpdate() { heard += "kept" } }
        val removed = object : ConsentsHaveBeenUpdatedInterface { override suspend fun handleConsentUpdate() { heard += "removed" } }
        consent.addConsentObserver(kept)
        consent.addConsentObserver(removed)
        // removed is unregistered before notifying, so only kept may append to heard.
        consent.removeConsentObserver(removed)
        consent.notifyConsentObservers()
        // handleConsentUpdate is a suspend function, so heard is checked only after app.settle(1).
        app.settle(1)
        assertEquals(listOf("kept"), heard)
    }

    private fun openStormArticle(activity: ArticleListActivity) = app.tap(activity, "Storm lukker broer i aften")

    /**
     * Counts exact string matches only, so loads of other URLs do not count.
     */
    private fun loads(url: String) = RecordingWebView.loaded.count { it == url }

    @Test
    fun anEmbedThatDoesNotLoadIsTriedOnceMoreThenOffersRetry() {
        val activity = app.start()
        answerDialog("Accept all")
        openStormArticle(activity)
        val url = "https://www.youtube.com/embed/storm"
        assertEquals(1, loads(url))
        val frame = WebContentFrameBinding.bind(embed(activity).parent as View)
        // No page within 25 s: one more try, then the error with its retry button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        app.settle(1)
        assertEquals(2, loads(url))
        assertFalse(frame.offlinePlaceholder.isShown)
        // A second timeout must not load a third time but show the error placeholder, so loads
        // stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        app.settle(1)
        assertTrue(frame.offlinePlaceholder.isShown)
        assertEquals(activity.getString(R.string.loading_general_error), frame.errorText.text.toString())

        // Offline, the retry tells so instead of loading
        app.setNetwork(available = false)
        frame.retryButton.performClick()
        app.settle(1)
        // The count stays 2 because an offline retry must not call loadUrl.
        assertEquals(2, loads(url))
        assertEquals(activity.getString(R.string.webview_missing_internetconnection), frame.errorText.text.toString())
    }

    @Test
    fun anEmbedsLinksOpenOutsideTheAppAndItsVideoGoesFullscreen() {
        val activity = app.start()
        answerDialog("Accept all")
        openStormArticle(activity)
        val web = embed(activity)
        // A hand-built main-frame GET with a user gesture, standing for a tap on a link inside the
        // embed.
        val tap = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://www.example.com/page")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the web view does not load the page itself; instead, an ACTION_VIEW intent
        // for the same URL is expected.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, tap))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.example.com/page", opened.dataString)

        // The custom view callback is null; the full-screen dialog fragment must still be added
        // under its tag.
        shadowOf(web).webChromeClient.onShowCustomView(FrameLayout(activity), null)
        app.settle(1)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("FULLSCREEN_DIALOG_FRAGMENT_TAG") is FullscreenDialogFragment)
    }
}
