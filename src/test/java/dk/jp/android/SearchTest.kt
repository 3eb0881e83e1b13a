/*
 * Drives the article list's search tab against app.backend. search() selects the tab if needed and
 * submits a query, and results() picks the visible result list. Each test then checks that list,
 * its adapter's count and the texts on screen. The third test writes its own 35 articles into the
 * backend's store before launching, so its query matches exactly those.
 */
package dk.jp.android

import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.features.articleList.ArticleListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search from the bottom navigation, on the backend stand-in's articles. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own TestApp and its own
     * backend.
     */
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    private fun search(activity: ArticleListActivity, query: String) {
        // The one-second settle after switching tabs happens only once per test, because a second
        // query finds the tab already selected.
        if (activity.binding!!.navigationBottom.selectedItemId != R.id.navigation_bottom_search) {
            activity.binding!!.navigationBottom.selectedItemId = R.id.navigation_bottom_search
            app.settle(1)
        }
        // Passing true submits the query as the keyboard's search key would, and the two-second
        // settle lets the request and the list update finish.
        activity.binding!!.searchView.setQuery(query, true)
        app.settle(2)
    }

    /**
     * The hierarchy can hold more than one RecyclerView, so the first one that is shown is taken
     * as the result list.
     */
    private fun results(activity: ArticleListActivity) = find<RecyclerView>(activity.window.decorView).first { it.isShown }

    @Test
    fun aWordTwoArticlesShareListsBothNewestFirstAndATapOpensOne() {
        val activity = app.start()
        search(activity, "korte")
        val list = results(activity)
        // Only laid-out children are read, and a teaser's title follows its kicker in the same
        // text, so the checks below use endsWith.
        val titles = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(titles.toString(), titles.indexOfFirst { it.endsWith("Regionen åbner to nye akutklinikker") } <
            titles.indexOfFirst { it.endsWith("Koncertsalen fejrer 50 år med gratis dag") })

        app.tap(activity, "Koncertsalen fejrer 50 år med gratis dag")
        assertTrue(activity.isArticleViewShown())
        assertTrue(shown(activity).contains("Dørene står åbne hele lørdagen med korte koncerter."))
    }

    @Test
    fun aBlankQueryIsNotSearchedAndAnIdQueryOpensThatArticle() {
        val activity = app.start()
        search(activity, "   ")
        // A blank query leaves the list empty and shows no "no results" message, so no search was
        // made at all.
        assertEquals(0, results(activity).adapter!!.itemCount)
        assertFalse(shown(activity).contains(activity.getString(R.string.search_no_results)))

        search(activity, "id:100003")
        assertTrue(activity.isArticleViewShown())
        assertTrue(shown(activity).any { it.endsWith("Storm lukker broer i aften") })
    }

    @Test
    fun theNextPageIsFetchedWhenTheListNearsItsEnd() {
        val store = app.backend.store()
        for (n in 1..35) {
            // n is zero-padded into the key and the minute: n = 7 gives key "articles/300007", id
            // 300007 and time 08:07, so a higher n is newer.
            store.put("articles/3000%02d".format(n), """{"id": ${300000 + n}, "titles": {"default": "Testsag nummer $n"},
                "bodyText": "<p>Om testsagen.</p>", "publishedDate": "2024-03-01T08:%02d:00.000+0200"}""".format(n))
        }
        val controller = app.launch()
        val activity = controller.get()
        search(activity, "testsag")
        val list = results(activity)
        // The first page holds 30 of the 35 matches. Scrolling to position 29, its last item, must
        // fetch the other 5, even after the activity has been stopped and restarted.
        assertEquals(30, list.adapter!!.itemCount)
        // The app goes to the background and comes back before the list is scrolled
        controller.pause().stop().restart().resume()
        app.settle(1)
        list.scrollToPosition(29)
        app.settle(2)
        assertEquals(35, list.adapter!!.itemCount)
    }
}
