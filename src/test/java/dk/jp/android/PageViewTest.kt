package dk.jp.android

import com.snowplowanalytics.snowplow.event.ScreenView
import dk.jp.android.features.articleList.ArticleListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each screen's page view through the app's tracking facade, at the Snowplow stand-in. */
@RunWith(RobolectricTestRunner::class)
class PageViewTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /** The screen views tracked so far: the screen's name, and whether the user was anonymised. */
    private fun pageViews(activity: ArticleListActivity): List<Pair<String, Boolean>> {
        return TestApp.tracked(activity).map { (event, anonymised) -> (event as ScreenView).name to anonymised }
    }

    @Test
    fun theFrontPageAndAnArticleLeaveTheirPageViewsAnonymisedUntilTheUserConsents() {
        val activity = app.start()
        activity.openArticle("100001")
        app.settle(3)
        assertEquals(listOf("ArticleListFragment" to true, "ArticleViewFragment" to true), pageViews(activity))

        app.tap(activity, "Accept all")
        activity.openArticle("100002")
        app.settle(3)
        assertEquals("ArticleViewFragment" to false, pageViews(activity).last())
    }
}
