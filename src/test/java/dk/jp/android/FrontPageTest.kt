/*
 * Tests the front page list built from the backend's frontpages/frontpage_free document. Several
 * tests rewrite that stored JSON before app.start or before a pull-to-refresh, then read the texts
 * on screen and the toolbar subtitle. Others stop the backend or the network to check the cached,
 * no-internet and error states. Header view holders are also created directly through the adapter,
 * so their binding can be tested without list data.
 */
package dk.jp.android

import androidx.recyclerview.widget.RecyclerView
import app.frontpage.blockheader.LinkedZoneHeaderViewHolder
import app.frontpage.blockheader.TitleLinkViewHolder
import app.frontpage.model.BlockHeader
import articlelist.ArticleListLayoutType
import databinding.TitleLinkBinding
import databinding.ZoneHeaderBinding
import dk.jp.android.features.articleList.stickyHeader.StickyHeaderInterface
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.features.articleList.ArticleListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FrontPageTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /**
     * Null when no subtitle is set; the asserting callers use it only after a refresh.
     */
    private fun subtitle(activity: ArticleListActivity) = activity.binding!!.toolbar.subtitle?.toString()

    @Test
    fun aRecycledHeaderWithoutALinkLosesTheClickOfItsEarlierHeader() {
        val activity = app.start()
        val list = find<RecyclerView>(activity.window.decorView).first { it.isShown }
        var clicks = 0
        // The holder comes straight from the adapter by view type ordinal, so no list row is
        // needed.
        val zone = list.adapter!!.createViewHolder(list, ArticleListLayoutType.BLOCK_HEADER.ordinal) as LinkedZoneHeaderViewHolder
        zone.bind(BlockHeader(title = "Lokalt", onClick = { clicks++ }))
        // The second bind has no onClick, and it must drop the first bind's handler; clicks stays
        // 0 across both header kinds.
        zone.bind(BlockHeader(title = "Sport"))
        ZoneHeaderBinding.bind(zone.itemView).background.performClick()
        val date = list.adapter!!.createViewHolder(list, ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER.ordinal) as TitleLinkViewHolder
        date.bind(BlockHeader(title = "I dag", onClick = { clicks++ }))
        date.bind(BlockHeader(title = "I går"))
        TitleLinkBinding.bind(date.itemView).clickArea.performClick()
        assertEquals(0, clicks)
    }

    @Test
    fun aZoneHeaderInTheLastRowGetsTheZoneHeadersStickyLayout() {
        val frontpage = app.backend.store().get("frontpages/frontpage_free")
        app.backend.store().put(
            "frontpages/frontpage_free",
            frontpage.substringBeforeLast("]") + ", { \"identifier\": \"empty_zone\", \"title\": \"Tom blok\", \"frapiArticles\": [] }]" + frontpage.substringAfterLast("]")
        )
        val activity = app.start()
        val list = find<RecyclerView>(activity.window.decorView).first { it.isShown }
        // The last adapter position is the empty zone, and it must report the zone header layout.
        assertEquals(R.layout.article_list_block_header_frapi_zone, (list.adapter as StickyHeaderInterface).getHeaderLayout(list.adapter!!.itemCount - 1))
    }

    @Test
    fun frontPageShowsTheBackendsTeasersAndARefreshShowsItsChanges() {
        val activity = app.start()
        assertTrue(shown(activity).toString(), shown(activity).any { "Byrådet vedtager ny plan for havnen" in it })

        val frontpage = app.backend.store().get("frontpages/frontpage_free")
        app.backend.store().put("frontpages/frontpage_free", frontpage.replace("Byrådet vedtager ny plan", "Byrådet udsætter ny plan"))
        app.pullToRefresh(activity)

        assertTrue(shown(activity).toString(), shown(activity).any { "Byrådet udsætter ny plan for havnen" in it })
        // A successful refresh is expected to set a "Senest opdateret" subtitle.
        assertTrue(subtitle(activity)!!.startsWith("Senest opdateret"))
    }

    @Test
    fun aRefreshWithoutTheBackendFallsBackToTheCacheAndWithoutANetworkShowsNoInternet() {
        val activity = app.start()
        app.backend.stop()
        app.pullToRefresh(activity)
        // With the backend gone but the network up, the refresh falls back to the cache.
        assertEquals(activity.getString(R.string.loading_cache), subtitle(activity))

        app.setNetwork(available = false)
        app.pullToRefresh(activity)
        // With no network at all, the no-internet subtitle is expected instead.
        assertEquals(activity.getString(R.string.loading_no_internet), subtitle(activity))
    }

    @Test
    fun aFirstStartWithoutTheBackendShowsTheErrorViewAndARefreshTheErrorStatus() {
        app.backend.stop()
        val activity = app.start()
        val error = activity.getString(R.string.bottom_sheet_dialog_fragment_technical_error_universal)
        assertTrue(shown(activity).toString(), shown(activity).contains(error))
        app.pullToRefresh(activity)
        assertEquals(activity.getString(R.string.loading_general_error), subtitle(activity))
    }

    @Test
    fun aLaterStartShowsTheCachedFrontPageWhenTheBackendIsGone() {
        // The first start runs to completion against the live backend, so the second start finds
        // the front page cached.
        app.start().finish()
        app.backend.stop()
        val activity = app.start()
        assertTrue(shown(activity).toString(), shown(activity).any { "Byrådet vedtager ny plan for havnen" in it })
    }

    @Test
    fun aFrontPageWithoutZonesShowsTheErrorViewWhoseRetryLoadsAgain() {
        val frontpage = app.backend.store().get("frontpages/frontpage_free")
        // A front page with an empty zones array counts as an error, not as an empty list.
        app.backend.store().put("frontpages/frontpage_free", """{"title":"Forside","metadata":{},"zones":[]}""")
        val activity = app.start()
        val retry = activity.getString(R.string.bottom_sheet_dialog_fragment_technical_error_universal)
        assertTrue(shown(activity).toString(), shown(activity).contains(retry))

        app.backend.store().put("frontpages/frontpage_free", frontpage)
        // The first button on screen is taken to be the error view's retry.
        TestApp.find<android.widget.Button>(activity.window.decorView).first { it.isShown }.performClick()
        app.settle()
        assertTrue(shown(activity).toString(), shown(activity).any { "Byrådet vedtager ny plan for havnen" in it })
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun anArticleReadBeforeARestartHasItsTeaserGreyed() {
        fun teaser(activity: ArticleListActivity, text: String) =
            TestApp.find<android.widget.TextView>(activity.window.decorView).first { it.id == R.id.tv_teaser && it.text.startsWith(text) }
        val first = app.start()
        assertFalse(teaser(first, "Planen giver plads").isActivated)
        app.tap(first, "Byrådet vedtager ny plan for havnen")
        first.finish()

        val activity = app.start()
        val read = teaser(activity, "Planen giver plads")
        val unread = teaser(activity, "Klinikkerne skal")
        assertTrue(read.isActivated)
        assertFalse(unread.isActivated)
        // Being read must also change the teaser's text colour, not only its activated state.
        assertNotEquals(unread.currentTextColor, read.currentTextColor)
    }
}
