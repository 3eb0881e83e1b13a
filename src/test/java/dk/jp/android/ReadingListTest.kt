package dk.jp.android

import access.AccessManagementRepository
import app.frontpage.sync.SyncResult
import app.sync.ArticleLoader
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun <T> call(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Loads the page at offset; its article ids and the next page's offset. */
    private fun page(list: AccessChecker, offset: Int): Pair<List<Int?>, Int?> {
        call { list.syncReadingList(offset, ArticleLoader.ONLINE) }
        val result = list.stateFlow().replayCache.last()
        assertEquals(SyncResult.Status.SUCCESS, result.status)
        return result.data!!.readingListItems.map { it.frapiArticle.id } to result.data!!.offsetNext
    }

    @Test
    fun theListNeedsSignInAndAccessAndPagesNewestFirst() {
        val activity = app.startWithBrowser()
        val list = AccessCheckerFactory(activity).create()
        assertEquals(AccessState.UNAUTHORIZED, call { list.addToReadingList("100001") })

        activity.onLoginRequested()
        app.settle(1)
        app.signInInBrowser(activity)
        assertEquals(AccessState.UNAUTHORIZED, call { list.addToReadingList("100001") })

        AccessManagementRepository.grant(UserAccess(hasReadingListAccess = true))
        call { activity.viewModel.authManager.refreshAccessRights() }
        app.settle(1)
        for (id in listOf("100001", "100002", "100003", "100004")) {
            assertEquals(AccessState.IS_IN_READING_LIST, call { list.addToReadingList(id) })
        }
        assertEquals(listOf(100004, 100003, 100002) to 3, page(list, 0))
        assertEquals(listOf(100001) to null, page(list, 3))

        assertEquals(AccessState.REMOVED, call { list.removeFromReadingList("100003") })
        assertEquals(AccessState.FAILED, call { list.removeFromReadingList("100003") })
        assertEquals(listOf(100004, 100002, 100001) to null, page(list, 0))
        assertEquals(AccessState.CLEARED, call { list.clearReadingList() })
        assertEquals(AccessState.IS_EMPTY, call { list.checkReadingListEmpty() })
    }
}
