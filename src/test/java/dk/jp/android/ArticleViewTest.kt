/*
 * Drives the article screen through TestApp on a tall screen so that whole articles lay out. It
 * covers opening an article from a teaser and going back, a cached copy set against a newer one on
 * the backend at different network delays, a late answer for an earlier article, edge cases in the
 * body and the authors, a partner section, recycled adapter rows, a replaced fragment releasing
 * its binding, embeds, and the error view. Backend changes are made by rewriting the stored JSON
 * text through app.backend.store() before the screen loads it.
 */
package dk.jp.android

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.article.viewmodel.ArticleContentAdapter
import app.content.items.TextContentItem
import app.content.items.VideoContentItem
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.article.ImageVersion
import dk.jp.android.entities.capi.article.TopImagesItem
import androidx.lifecycle.ViewModelProvider
import app.article.viewmodel.ArticleViewModel
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.webContent.JPWebContentFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A tall screen, so that the whole article is laid out at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class ArticleViewTest {
    /**
     * Each test gets its own TestApp, which stop() ends after the test.
     */
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    @Test
    fun aTeaserOpensItsArticleAndBackShowsTheTeaserRead() {
        val activity = app.start()
        app.tap(activity, "Byrådet vedtager ny plan for havnen")

        // Tapping the teaser title opens the article view in the same activity.
        assertTrue(activity.isArticleViewShown())
        val article = shown(activity)
        assertTrue(article.toString(), article.any { it.endsWith("Byrådet vedtager ny plan for havnen") })
        // The text before the fact box is one item, the paragraph after it another
        assertTrue(article.any { it.endsWith("et flertal stod bag forslaget ved det afsluttende møde.") })
        assertTrue(article.contains("Der følges op på sagen, når de næste tal foreligger."))
        assertTrue(article.contains("Fakta"))
        assertTrue(article.any { "Storm lukker broer i aften" in it })

        // Back returns to the list, where the teaser of the article just read is expected to be
        // activated.
        activity.onBackPressedDispatcher.onBackPressed()
        app.settle()
        assertFalse(activity.isArticleViewShown())
        // Matched by the teaser text, since the title alone could also match a hidden view.
        val teaser = find<TextView>(activity.window.decorView).first { it.isShown && it.text.startsWith("Planen giver plads til 400 boliger") }
        assertTrue(teaser.isActivated)
    }

    /** Reads the article once (so it is cached), then the backend gets a newer version of it. */
    private fun readThenChange(activity: ArticleListActivity) {
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        activity.onBackPressedDispatcher.onBackPressed()
        // After going back, the stored copy gets a new title and a lastModified one day later, so
        // the backend now holds a newer version than the one cached.
        app.settle(1)
        val article = app.backend.store().get("articles/100001")
        app.backend.store().put(
            "articles/100001",
            article.replace("Byrådet vedtager", "Byrådet udskyder").replace("\"lastModified\": \"2024-05-01T08:30:00.000+0200\"", "\"lastModified\": \"2024-05-02T08:30:00.000+0200\"")
        )
    }

    private fun showsNewTitle(activity: ArticleListActivity) = shown(activity).any { it.endsWith("Byrådet udskyder ny plan for havnen") }

    @Test
    fun aNewerVersionThatComesQuicklyReplacesTheCachedCopy() {
        val activity = app.start()
        readThenChange(activity)
        // No delay is set here, so the newer copy arrives before the check and replaces the cached
        // one.
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        assertTrue(shown(activity).toString(), showsNewTitle(activity))
    }

    @Test
    fun aNewerVersionOnASlowNetworkIsOfferedAsAnUpdate() {
        val activity = app.start()
        readThenChange(activity)
        // With a 3000 ms delay the cached copy is shown first, and the newer title must not appear
        // in its place.
        app.backend.setDelayMillis(3000)
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        assertFalse(showsNewTitle(activity))
        val update = activity.getString(R.string.article_view_article_updated_button)
        // The slow answer comes some seconds later; the prompt then shows for eight seconds
        for (second in 1..15) if (!shown(activity).contains(update)) app.settle(1)
        assertTrue(shown(activity).toString(), shown(activity).contains(update))

        // Tapping the prompt swaps in the newer version.
        app.tap(activity, update)
        assertTrue(shown(activity).toString(), showsNewTitle(activity))
    }

    @Test
    fun aLateOnlineCopyOfTheArticleBeforeDoesNotReplaceTheRequestedOne() {
        val activity = app.start()
        readThenChange(activity)
        app.tap(activity, "Storm lukker broer i aften")
        activity.onBackPressedDispatcher.onBackPressed()
        app.settle(1)
        // A 1500 ms delay keeps the online copy of 100001 pending while 100003 is requested.
        app.backend.setDelayMillis(1500)
        activity.openArticle("100001")
        app.settle(1)
        // While 100001's online copy is still loading, the same view model is asked for 100003
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ArticleViewFragment>().single()
        val viewModel = ViewModelProvider(fragment)[ArticleViewModel::class.java]
        // runBlocking waits for the fetch of 100003, then settle(8) lets the delayed answer for
        // 100001 arrive; the uiState must still hold 100003.
        runBlocking(Dispatchers.IO) { viewModel.fetchArticle("100003") }
        app.settle(8)
        assertEquals(100003, viewModel.uiState.value.article?.id)
    }

    @Test
    fun aBodyWithAnImageInItsTextAndParagraphsInADivAndNamelessAuthorsShowsAllItsText() {
        val article = app.backend.store().get("articles/100001")
        // The paragraph gets an image in the middle of its text, the following text is wrapped in
        // a div, and the authors list gains a blank name and an empty object.
        app.backend.store().put(
            "articles/100001",
            article.replace(
                "<p>Planen giver plads til 400 boliger og en ny park ved kajen.</p>",
                "<p>Planen giver plads<img src='{{base}}/images/3a7bd5.png'>til 400 boliger.</p><div><p>En ny park ved kajen.</p></div>"
            ).replace("{\n        \"fullName\": \"Redaktionen\"\n      }", "{ \"fullName\": \"Redaktionen\" }, { \"fullName\": \" \" }, {}")
        )
        val activity = app.start()
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        val shown = shown(activity)
        // The text before the image stands as its own line, and the text after it is still shown.
        assertTrue(shown.toString(), shown.contains("Planen giver plads") && shown.any { "til 400 boliger." in it })
        assertTrue(shown.toString(), shown.any { "En ny park ved kajen." in it })
        // Only the named author makes it into the byline.
        assertTrue(shown.toString(), shown.contains("Af Redaktionen"))
    }

    @Test
    fun anArticleCrossPublishedWithThePartnersHttpLogoShowsThePartnersSection() {
        val article = app.backend.store().get("articles/100001")
        // A partner with an http logo url is inserted right after the article's id.
        app.backend.store().put(
            "articles/100001",
            article.replace("\"id\": 100001,", "\"id\": 100001, \"partner\": { \"frontpageImageUrl\": \"http://newspaper.example/img/logo/finansLogo_contentAPI.png\" },")
        )
        val activity = app.start()
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        assertEquals("Finans", activity.binding!!.toolbar.title)
    }

    @Test
    fun aRecycledTextOrVideoRowKeepsNothingOfItsEarlierItem() {
        val activity = app.start()
        val adapter = ArticleContentAdapter()
        // Four items in this order: a text, a blank text, a video with a caption and an image, and
        // a video with nothing.
        adapter.updateContent(activity, listOf(
            TextContentItem("<p>Første afsnit</p>"), TextContentItem(" "),
            VideoContentItem(Article(topImages = listOf(TopImagesItem(imageCaption = "Foto til videoen", small = ImageVersion("https://localhost:" + System.getProperty("bff.port") + "/images/3a7bd5.png"))))), VideoContentItem(Article())
        ))
        val parent = FrameLayout(activity)
        // Each pair is a view type and the position of its first item; the holder is bound to that
        // item and then rebound to the next one, the blank text or the empty video.
        for ((type, position) in listOf(2 to 0, 6 to 2)) {
            val holder = adapter.createViewHolder(parent, type)
            adapter.bindViewHolder(holder, position)
            assertTrue(find<TextView>(holder.itemView).any { it.visibility == View.VISIBLE && it.text.isNotBlank() })
            adapter.bindViewHolder(holder, position + 1)
            // After the rebind no visible, non-blank text may be left over from the earlier item.
            assertEquals(emptyList<CharSequence>(), find<TextView>(holder.itemView).filter { it.visibility == View.VISIBLE && it.text.isNotBlank() }.map { it.text })
        }
    }

    @Test
    fun anArticleLeftForAnotherOneLetsGoOfItsViews() {
        val activity = app.start()
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        val first = activity.supportFragmentManager.fragments.filterIsInstance<ArticleViewFragment>().single()
        // A second article replaces the first fragment.
        activity.openArticle("100003")
        app.settle()
        assertTrue(activity.currentFragment is ArticleViewFragment && activity.currentFragment !== first)
        // Reads the private binding by reflection; null means the first fragment let go of its
        // views.
        assertEquals(null, ArticleViewFragment::class.java.getDeclaredField("binding").apply { isAccessible = true }.get(first))
    }

    @Test
    fun anArticleWithAWebEmbedAndAPodcastShowsTheirPlaces() {
        val activity = app.start()
        app.tap(activity, "Storm lukker broer i aften")
        assertTrue(activity.isArticleViewShown())
        // The article has exactly one web content frame, and its list text is shown as well.
        assertEquals(1, find<JPWebContentFrame>(activity.window.decorView).size)
        assertTrue(shown(activity).toString(), shown(activity).any { it.startsWith("Første punkt") })
    }

    @Test
    fun anUnknownArticleShowsTheErrorViewWithRetry() {
        val activity = app.start()
        // An id the backend holds no article for.
        activity.openArticle("999999")
        app.settle()
        val retry = activity.getString(R.string.bottom_sheet_dialog_fragment_technical_error_universal)
        assertTrue(shown(activity).toString(), shown(activity).contains(retry))
    }
}
