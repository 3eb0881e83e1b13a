/*
 * Page callback that saves a page through SaveOffsetCoroutine on the IO dispatcher, but only when
 * the page's offsetCurrent is 0.
 */
package app.frontpage.sync

import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirstPageCacheCollector(
    private val repository: ReadingListRepository,
) : suspend (ReadingListWithOffset) -> Unit {

    /**
     * For example, offsetCurrent 20 returns at once without writing, while offset 0 suspends until
     * the save finishes.
     */
    override suspend fun invoke(page: ReadingListWithOffset) {
        // only the first page is stored in the cache
        if (page.offsetCurrent == 0) {
            withContext(Dispatchers.IO) { SaveOffsetCoroutine(repository, page).invoke(this) }
        }
    }
}
