package readinglist

import app.frontpage.sync.SyncResult
import app.sync.ArticleLoader
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A reading-list source: the backend's list for users with reading-list access, or a list kept on
 * the device. Loaded pages and load failures are published on stateFlow().
 */
abstract class AccessChecker {

    // The last result is replayed to each new collector; the buffer keeps pages loaded in quick
    // succession from being dropped before the screen has taken them.
    private val state = MutableSharedFlow<SyncResult<ReadingListWithOffset>>(replay = 1, extraBufferCapacity = 16)

    fun stateFlow(): MutableSharedFlow<SyncResult<ReadingListWithOffset>> = state

    fun tag(): String = javaClass.simpleName

    /** True when the list lives on the backend, so changes need a connection. */
    abstract fun isSyncEnabled(): Boolean

    abstract fun hasReadingListAccess(): Boolean

    /** Loads the page that starts at offset and publishes it on stateFlow(). */
    abstract suspend fun syncReadingList(offset: Int, mode: ArticleLoader)

    abstract suspend fun addToReadingList(itemId: String): AccessState

    abstract suspend fun removeFromReadingList(itemId: String): AccessState

    abstract suspend fun clearReadingList(): AccessState

    /** IS_EMPTY or IS_NOT_EMPTY, or why the answer is missing. */
    abstract suspend fun checkReadingListEmpty(): AccessState

    /** IS_IN_READING_LIST or IS_NOT_IN_READING_LIST, or why the answer is missing. */
    abstract suspend fun containsItem(itemId: String): AccessState

    /**
     * Removes the item when it is in the list and adds it otherwise. When membership can't be
     * told, that state is returned with no operation.
     */
    suspend fun toggle(itemId: String): Pair<AccessState, ListOperation?> =
        when (val membership = containsItem(itemId)) {
            AccessState.IS_IN_READING_LIST -> removeFromReadingList(itemId) to ListOperation.REMOVE
            AccessState.IS_NOT_IN_READING_LIST -> addToReadingList(itemId) to ListOperation.ADD
            else -> membership to null
        }
}
