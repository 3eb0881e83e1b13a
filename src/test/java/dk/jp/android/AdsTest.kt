/*
 * Checks which ad units the banner slots request under each consent answer and access level, by
 * reading the requests recorded on AdManagerAdView, and that job ads loaded from Firestore sit
 * after their list block with one impression event per row. Each test drives a fresh TestApp and
 * stops it in stop() afterwards. Because the front page requests its own unit first, tests that
 * look at an article's slots either drop that first request or clear the recorded requests before
 * opening the article.
 */
package dk.jp.android

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.google.gson.Gson
import com.snowplowanalytics.snowplow.event.Structured
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.features.bannerAds.JPBannerAdContentFrame
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import access.AccessManagementRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Banner ads in the front page and in articles, as the Google Mobile Ads stand-in receives their requests; job ads in a list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class AdsTest {
    /**
     * JUnit makes a new instance for each test, so the recorded requests are cleared before every
     * test and none carry over from an earlier one.
     */
    private val app = TestApp().also { AdManagerAdView.requests.clear() }

    @After
    fun stop() = app.stop()

    /**
     * Only the unit ids, in the order they were requested; the first test also checks the
     * requested sizes.
     */
    private fun units() = AdManagerAdView.requests.map { it.adUnitId }

    @Test
    fun theFrontPagesAndTheArticlesBannerSlotsRequestTheirUnitsAndStepAsideWhenNoAdComes() {
        val activity = app.start()
        // No consent answer yet: the slot's unconsented unit, in the size it gives
        assertEquals(listOf(AdManagerAdView.Request("/0000/stub/frontpage_top_nc", listOf(AdSize(320, 160)))), AdManagerAdView.requests)
        // The stand-in never fills: the slot's frame folds to nothing and the list reads on
        assertEquals(listOf(0), find<JPBannerAdContentFrame>(activity.window.decorView).map { it.height })
        assertTrue(shown(activity).toString(), shown(activity).contains("Mest læste"))

        // Consent is answered before the article opens, so its slots ask for consented units;
        // drop(1) then skips the front page's earlier unconsented request.
        app.tap(activity, "Accept all")
        activity.openArticle("100001")
        // Gives the article time to load and lay out its slots before the recorded requests are
        // read.
        app.settle(3)
        assertEquals(listOf("/0000/stub/article_top", "/0000/stub/article_bottom"), units().drop(1))
        assertTrue(shown(activity).toString(), shown(activity).any { it.endsWith("Byrådet vedtager ny plan for havnen") })
    }

    @Test
    fun afterDenyTheArticlesSlotsRequestTheirUnconsentedUnits() {
        val activity = app.start()
        // After a denial the article's slots ask for their _nc units, the same kind the front page
        // uses before any answer.
        app.tap(activity, "Deny all")
        activity.openArticle("100001")
        app.settle(3)
        assertEquals(listOf("/0000/stub/article_top_nc", "/0000/stub/article_bottom_nc"), units().drop(1))
    }

    @Test
    fun anAdFreeUserAndASlotWithoutAUnitForTheConsentOrASizeThatFitsRequestNothing() {
        // With ad-free access, the requests made during sign-in are cleared, so an empty list
        // proves the article itself asked for nothing.
        val activity = app.signedIn(UserAccess(hasAccess = true, hasAdFreeAccess = true))
        AdManagerAdView.requests.clear()
        activity.openArticle("100001")
        app.settle(3)
        assertEquals(emptyList<String>(), units())

        // Access without ad-free is granted, and runBlocking waits for the refresh before the next
        // article opens, so that article's slots request again.
        AccessManagementRepository.grant(UserAccess(hasAccess = true))
        runBlocking(Dispatchers.IO) { activity.viewModel.authManager.refreshAccessRights() }
        activity.openArticle("100002")
        app.settle(3)
        assertEquals(listOf("/0000/stub/article_top_nc", "/0000/stub/article_bottom_nc"), units())

        // Unconsented, the top slot has no unit; the bottom slot's 900 dp fits no screen here
        val store = app.backend.store()
        // The stored template loses the top slot's unconsented unit and a "300" size becomes
        // "900", so neither article slot has anything to request.
        store.put("articleTemplate", store.get("articleTemplate").replace("/0000/stub/article_top_nc", "").replace("\"300\"", "\"900\""))
        AdManagerAdView.requests.clear()
        app.start().openArticle("100001")
        app.settle(3)
        // Only the newly started front page's request is left.
        assertEquals(listOf("/0000/stub/frontpage_top_nc"), units())
    }

    @Test
    fun aListsJobAdsFromTheBackendFollowItsBlocksAndEachRowReportsItsImpression() {
        // Turns the JSON into a map with Gson and writes it as one Firestore document.
        fun put(collection: String, id: String, json: String) =
            Firebase.firestore.putDocument(collection, id, Gson().fromJson(json, Map::class.java))
        // The menu has one front-page section whose url points at the template below, which holds
        // one articleList block with one article.
        put("medwatch_menus", "menu", """{"sections":[{"id":"frontpage_free","type":"frontpage","title":"Forside","url":"/template/frontpage/free"}]}""")
        put("medwatch_templates", "frontpage_free", """{"blocks":[{"type":"articleList","headerText":"Forsiden","elements":[{"url":"https://news.example/indland/200001.ece"}]}]}""")
        put("medwatch_articles_common", "200001", """{"titles":{"default":"Regeringen fremlægger finanslov"}}""")
        // The property switches the app's sources to Firestore; finally clears it so later tests
        // do not see it.
        System.setProperty("app.sources", "firestore")
        try {
            val activity = app.start()
            val shown = shown(activity)
            // The range runs from the block header to the menu entry titled "Forside", so the two
            // job rows have to come right after the block's one article.
            assertEquals(
                listOf("Forsiden", "Regeringen fremlægger finanslov", "Ledige stillinger", "Projektleder til byggeri", "Sygeplejerske, akutmodtagelsen"),
                shown.subList(shown.indexOf("Forsiden"), shown.indexOf("Forside"))
            )
            // Keeps only Structured events with category JobAd and action Impression; sorting the
            // slot ids makes the check ignore the order in which the rows reported.
            val impressions = TestApp.tracked(activity).map { it.first }.filterIsInstance<Structured>().filter { it.category == "JobAd" && it.action == "Impression" }
            assertEquals(listOf("[9001]", "[9002]"), impressions.map { (it.entities.single().data as Map<*, *>)["slotIds"].toString() }.sorted())
        } finally {
            System.clearProperty("app.sources")
        }
    }
}
