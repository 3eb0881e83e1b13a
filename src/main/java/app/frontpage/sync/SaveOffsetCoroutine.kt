/*
 * Saves one page through repository.saveReadingList; it runs on whatever dispatcher the caller
 * uses, and FirstPageCacheCollector uses IO.
 */
package app.frontpage.sync

import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import kotlinx.coroutines.CoroutineScope

class SaveOffsetCoroutine(
    private val repository: ReadingListRepository,
    private val page: ReadingListWithOffset,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repository.saveReadingList(page)
    }
}
