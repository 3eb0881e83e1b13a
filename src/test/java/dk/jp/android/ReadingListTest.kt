/*
 * Tests the reading list against the backend through the AccessChecker that AccessCheckerFactory
 * creates. Some tests call it directly; others go through the article screen's control and the
 * bottom navigation's reading-list screen. page runs a sync from an offset and returns the ids and
 * the next offset from the checker's latest state, and rows reads the screen's titles in adapter
 * order. Most tests sign in with reading-list access through app.signedIn, while the last starts
 * signed out to walk through the refusals first. Network loss is simulated by stopping the backend
 * and marking the network unavailable.
 */
package dk.jp.android

import access.AccessManagementRepository
import app.frontpage.sync.SyncResult
import app.sync.ArticleLoader
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.features.articleList.ArticleListActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import readinglist.AccessChecker
import readinglist.AccessCheckerFactory
import readinglist.AccessState

/** The backend's reading list through the app's own source (readinglist.sync.ReadingListRepository). */
@RunWith(RobolectricTestRunner::class)
class ReadingListTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /**
     * Runs a suspending call on the IO dispatcher and blocks the test until it returns.
     */
    private fun <T> call(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Loads the page at offset; its article ids and the next page's offset. */
    private fun page(list: AccessChecker, offset: Int): Pair<List<Int?>, Int?> {
        call { list.syncReadingList(offset, ArticleLoader.ONLINE) }
        // The sync publishes its result to the state flow; the last replayed value is the newest
        // state, and it must be a success.
        val result = list.stateFlow().replayCache.last()
        assertEquals(SyncResult.Status.SUCCESS, result.status)
        // offsetNext is null on the last page.
        return result.data!!.readingListItems.map { it.frapiArticle.id } to result.data!!.offsetNext
    }

    private fun signedInWithAccess(): ArticleListActivity = app.signedIn(UserAccess(hasReadingListAccess = true))

    private fun back(activity: ArticleListActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        app.settle(1)
    }

    /** The titles of the reading-list screen's rows, top first (a title follows its kicker). */
    private fun rows(activity: ArticleListActivity): List<String> =
        find<RecyclerView>(activity.window.decorView).first { it.isShown }.let { list ->
            // A removed row's view stays a child while it animates out
            (0 until list.childCount).map(list::getChildAt).filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
                .sortedBy(list::getChildAdapterPosition).flatMap(::texts).mapNotNull { t -> titles.firstOrNull(t::endsWith) }
        }

    /**
     * The two articles used throughout. rows matches each row text against them by suffix, and the
     * first test adds them in this order, so the list shows them reversed.
     */
    private val titles = listOf("Byrådet vedtager ny plan for havnen", "Regionen åbner to nye akutklinikker")

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun articlesAddedFromTheirScreensAreListedNewestFirstThenSwipedAwayAndCleared() {
        val activity = signedInWithAccess()
        val add = activity.getString(R.string.article_content_reading_list_control_add_text)
        // For each title: open the article and add it, then expect the control to switch to remove
        // and the pop-up to end in its added state with an icon, and go back.
        for (title in titles) {
            app.tap(activity, title)
            app.tap(activity, add)
            assertTrue(shown(activity).contains(activity.getString(R.string.article_content_reading_list_control_remove_text)))
            val popUp = activity.binding!!.popUpBinding
            assertEquals(R.id.article_reading_list_added_end, popUp.root.endState)
            assertNotNull(popUp.ivPopUp.drawable)
            back(activity)
        }

        activity.binding!!.navigationBottom.selectedItemId = R.id.navigation_bottom_reading_list
        app.settle()
        // Newest first: the title added last is at the top.
        assertEquals(titles.reversed(), rows(activity))

        // The newest row is swiped away, on the screen and on the backend
        val list = find<RecyclerView>(activity.window.decorView).first { it.isShown }
        // ItemTouchHelper keeps its callback in the private field mCallback, so reflection reaches
        // it. Calling onSwiped on the top row then acts as a left swipe.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get((0 until list.itemDecorationCount).map(list::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().first())
        (swipe as ItemTouchHelper.Callback).onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.LEFT)
        app.settle()
        assertEquals(titles.take(1), rows(activity))
        // A fresh checker reading the backend finds only the first article, on a single page.
        assertEquals(listOf(100001) to null, page(AccessCheckerFactory(activity).create(), 0))
        app.tap(activity, titles[0])
        assertTrue(shown(activity).contains(activity.getString(R.string.article_content_reading_list_control_remove_text)))
        back(activity)

        // Clearing needs a confirmation in the sheet; afterwards the empty title shows and the
        // backend returns no items.
        app.tap(activity, activity.getString(R.string.reading_list_clear))
        app.tap(activity, activity.getString(R.string.bottom_sheet_dialog_fragment_clear_reading_list_call_to_action))
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.article_reading_list_empty_title)))
        assertEquals(emptyList<Int>() to null, page(AccessCheckerFactory(activity).create(), 0))
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun anAddThatFailsShowsItsSheetAndLeavesTheControlOnAdd() {
        val activity = signedInWithAccess()
        val add = activity.getString(R.string.article_content_reading_list_control_add_text)
        app.tap(activity, titles[0])
        // With the backend stopped, the add fails: a dialog shows and the control still offers
        // add.
        app.backend.stop()
        app.tap(activity, add)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shown(activity).toString(), shown(activity).contains(add))
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun withoutAccessTheControlAndTheScreenShowTheNoAccessSheet() {
        // A plain start without sign-in, so the user has no reading-list access.
        val activity = app.start()
        val subscribe = activity.getString(R.string.bottom_sheet_dialog_fragment_no_access_call_to_action)
        app.tap(activity, titles[0])
        app.tap(activity, activity.getString(R.string.article_content_reading_list_control_add_text))
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(subscribe))
        ShadowDialog.getLatestDialog().dismiss()
        back(activity)

        activity.binding!!.navigationBottom.selectedItemId = R.id.navigation_bottom_reading_list
        app.settle(2)
        assertTrue(shown(activity).toString(), shown(activity).contains(subscribe))
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun theScreenLoadsTheNextPageAtItsEndAndWithoutTheBackendShowsTheFirstPageAndNoInternet() {
        val activity = signedInWithAccess()
        val list = AccessCheckerFactory(activity).create()
        // Four articles are added directly through the checker before the screen opens.
        for (id in 100001..100004) call { list.addToReadingList("$id") }
        val bottom = activity.binding!!.navigationBottom
        bottom.selectedItemId = R.id.navigation_bottom_reading_list
        app.settle()
        // Three rows of the first page, one of the second, and the footer that offers to clear
        assertEquals(5, find<RecyclerView>(activity.window.decorView).first { it.isShown }.adapter!!.itemCount)
        assertTrue(shown(activity).contains(activity.getString(R.string.reading_list_clear)))

        // Offline, leaving the screen and coming back reloads it. The item count drops from 5 to
        // 4, and the no-internet message shows.
        app.backend.stop()
        app.setNetwork(available = false)
        bottom.selectedItemId = R.id.navigation_bottom_front_page
        app.settle(1)
        bottom.selectedItemId = R.id.navigation_bottom_reading_list
        app.settle()
        assertEquals(4, find<RecyclerView>(activity.window.decorView).first { it.isShown }.adapter!!.itemCount)
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.loading_no_internet)))
    }

    @Test
    fun theListNeedsSignInAndAccessAndPagesNewestFirst() {
        val activity = app.startWithBrowser()
        val list = AccessCheckerFactory(activity).create()
        // Signed out, an add is refused as UNAUTHORIZED.
        assertEquals(AccessState.UNAUTHORIZED, call { list.addToReadingList("100001") })

        activity.onLoginRequested()
        app.settle(1)
        app.signInInBrowser(activity)
        // Signed in but without reading-list access still gives UNAUTHORIZED.
        assertEquals(AccessState.UNAUTHORIZED, call { list.addToReadingList("100001") })

        AccessManagementRepository.grant(UserAccess(hasReadingListAccess = true))
        // The grant takes effect only once access rights are refreshed.
        call { activity.viewModel.authManager.refreshAccessRights() }
        app.settle(1)
        for (id in listOf("100001", "100002", "100003", "100004")) {
            assertEquals(AccessState.IS_IN_READING_LIST, call { list.addToReadingList(id) })
        }
        // Pages hold three items. The page at offset 0 has the newest three and a next offset of
        // 3; the page at 3 has the oldest and no next offset.
        assertEquals(listOf(100004, 100003, 100002) to 3, page(list, 0))
        assertEquals(listOf(100001) to null, page(list, 3))

        assertEquals(AccessState.REMOVED, call { list.removeFromReadingList("100003") })
        // Removing an id that is no longer listed reports FAILED.
        assertEquals(AccessState.FAILED, call { list.removeFromReadingList("100003") })
        assertEquals(listOf(100004, 100002, 100001) to null, page(list, 0))
        assertEquals(AccessState.CLEARED, call { list.clearReadingList() })
        // After clearing, the emptiness check reports IS_EMPTY.
        assertEquals(AccessState.IS_EMPTY, call { list.checkReadingListEmpty() })
    }
}
