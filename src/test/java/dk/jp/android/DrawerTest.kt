/*
 * Exercises the navigation drawer of ArticleListActivity with the test backend's menu. The menu
 * titles come from the first NavigationView, and app.choose switches section; the toolbar title
 * and the texts on screen are then checked. Other tests replace the backend menu to get an in-app
 * browser section, or write Firestore documents and set the app.sources property to "firestore" so
 * the menu, templates and articles come from there. The property is cleared in a finally block so
 * it cannot leak into later tests.
 */
package dk.jp.android

import android.content.Intent
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import articles.SectionChangeType
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.google.gson.Gson
import com.google.android.gms.ads.admanager.AdManagerAdView
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleList.ArticleListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    private fun menuTitles(activity: ArticleListActivity): List<String> {
        // Reads the first NavigationView's menu in item order, so the expected list below also
        // checks the order.
        val menu = find<NavigationView>(activity.window.decorView).first().menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    @Test
    fun theDrawerListsTheMenusSectionsAndChoosingTheSecondFrontPageShowsItsRowsAndTitle() {
        val activity = app.start()
        assertEquals(listOf("Log ind", "Forside", "Seneste nyt", "Podcasts", "Kundeservice"), menuTitles(activity))
        assertTrue(shown(activity).contains("Tophistorier"))

        app.choose(activity, "Seneste nyt")
        // Choosing a section must set the toolbar title, close the drawer and replace the front
        // page rows with the section's.
        assertEquals("Seneste nyt", activity.binding!!.toolbar.title.toString())
        assertFalse(activity.binding!!.root.isDrawerOpen(GravityCompat.START))
        assertFalse(shown(activity).contains("Tophistorier"))
        assertTrue(shown(activity).toString(), shown(activity).any { "Regionen åbner to nye akutklinikker" in it })
    }

    @Test
    fun theCurrentSectionAgainRestartsOnlyWhenForced() {
        val activity = app.start()
        val fragment = activity.currentFragment as ArticleListFragment
        val list = find<RecyclerView>(activity.window.decorView).first()
        // A local function, so each call reads the list's current first visible position.
        fun position() = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // An item carrying only the current fragment's URL stands for the section already shown.
        val current = SectionsItem(url = fragment.getSectionUrl())

        list.scrollToPosition(4)
        app.settle(1)
        // A standard selection of the same section is expected to keep the scroll, so the position
        // stays above 0.
        fragment.handleSectionSelected(current, SectionChangeType.STANDARD)
        app.settle(1)
        assertTrue(position() > 0)

        // Forcing a restart must scroll back to position 0 and show the front page content again.
        fragment.handleSectionSelected(current, SectionChangeType.FORCE_EVEN_IF_SAME_AND_RESTART_CONTENT)
        app.settle()
        assertEquals(0, position())
        assertTrue(shown(activity).contains("Tophistorier"))
    }

    @Test
    fun anInAppBrowserSectionOpensItsUrlOutsideTheList() {
        // Replaces the backend menu before start with a front page and an inapp_browser section.
        app.backend.store().put(
            "menu", """{"sections":[
                {"id":"frontpage_free","type":"frontpage","title":"Forside","url":"frontpage_free"},
                {"id":"b1","type":"inapp_browser","title":"Kryds og tværs","url":"https://games.example/kryds"}]}"""
        )
        val activity = app.start()
        app.choose(activity, "Kryds og tværs")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The section's url must go out as an ACTION_VIEW intent while the list keeps showing the
        // front page.
        assertEquals("https://games.example/kryds", browser.data.toString())
        assertTrue(shown(activity).contains("Tophistorier"))
    }

    private fun put(collection: String, id: String, json: String) =
        Firebase.firestore.putDocument(collection, id, Gson().fromJson(json, Map::class.java))

    @Test
    fun aTemplateSectionShowsItsListInTheFirestoreFlavour() {
        put("medwatch_menus", "menu", """{"sections":[
            {"id":"frontpage_free","type":"frontpage","title":"Forside","url":"/template/frontpage/free"},
            {"id":"1001","type":"section","title":"Lokalt","url":"/template/section/1001"}]}""")
        // Template and article documents use the ids this test pairs with each URL: template 1001
        // for /template/section/1001, and article 200001 for the element ending in 200001.ece.
        put("medwatch_templates", "frontpage_free", """{"blocks":[{"type":"articleList","headerText":"Forsiden","elements":[{"url":"https://news.example/indland/200001.ece"}]}]}""")
        put("medwatch_templates", "1001", """{"blocks":[{"type":"articleList","headerText":"Lokalt nyt","elements":[{"url":"https://news.example/lokalt/200002.ece"}]}]}""")
        put("medwatch_articles_common", "200001", """{"titles":{"default":"Regeringen fremlægger finanslov"}}""")
        put("medwatch_articles_common", "200002", """{"titles":{"default":"Havnen får en ny færge"}}""")
        // Cleared in finally, so a failing assertion still leaves the property unset for later
        // tests.
        System.setProperty("app.sources", "firestore")
        try {
            val activity = app.start()
            assertTrue(shown(activity).toString(), shown(activity).contains("Regeringen fremlægger finanslov"))
            app.choose(activity, "Lokalt")
            assertEquals("Lokalt", activity.binding!!.toolbar.title.toString())
            assertTrue(shown(activity).toString(), shown(activity).containsAll(listOf("Lokalt nyt", "Havnen får en ny færge")))
        } finally {
            System.clearProperty("app.sources")
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun anArticleAndAServicePageShowFromTheirDocumentsInTheFirestoreFlavour() {
        // The request list is shared, so it is emptied to count only this test's ad requests.
        AdManagerAdView.requests.clear()
        put("medwatch_menus", "menu", """{"sections":[
            {"id":"frontpage_free","type":"frontpage","title":"Forside","url":"/template/frontpage/free"},
            {"id":"service_kontakt","type":"service_page","title":"Kontakt","url":"service_kontakt"}]}""")
        put("medwatch_templates", "frontpage_free", """{"blocks":[{"type":"articleList","headerText":"Forsiden","elements":[{"url":"https://news.example/indland/200001.ece"}]}]}""")
        put("medwatch_templates", "service_kontakt", """{"bodyText":"<p>Ring til os på hverdage.</p>"}""")
        // No consent is given in this test, and the gamUnConsentedId of this banner is the one
        // expected to be requested.
        put("medwatch_templates", "article", """{"blocks":[{"type":"banner","banners":[{"gamConsentedId":"/0000/fs/article","gamUnConsentedId":"/0000/fs/article_nc","size":{"width":"320","height":"160"}}]}]}""")
        put("medwatch_articles_common", "200001", """{"titles":{"default":"Regeringen fremlægger finanslov"},"bodyText":"<p>Finansloven giver flere penge til sygehusene.</p>"}""")
        System.setProperty("app.sources", "firestore")
        try {
            val activity = app.start()
            app.tap(activity, "Regeringen fremlægger finanslov")
            assertTrue(activity.currentFragment is ArticleViewFragment)
            assertTrue(shown(activity).toString(), shown(activity).containsAll(listOf("Regeringen fremlægger finanslov", "Finansloven giver flere penge til sygehusene.")))
            // The article template's banner, from its document
            assertEquals(listOf("/0000/fs/article_nc"), AdManagerAdView.requests.map { it.adUnitId })

            app.choose(activity, "Kontakt")
            assertEquals("Kontakt", activity.binding!!.toolbar.title.toString())
            assertTrue(shown(activity).toString(), "Ring til os på hverdage." in shown(activity))
        } finally {
            System.clearProperty("app.sources")
        }
    }
}
