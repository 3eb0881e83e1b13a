/*
 * Suspends the caller until a reading list result arrives: CacheReadCoroutine runs on the IO
 * dispatcher holding the continuation so it can resume it, and LoadErrorLogger is notified on
 * cancellation.
 */
package app.frontpage.sync

import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.features.roomStorage.JPRoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun CoroutineScope.DatabaseClearCoroutine(
    repository: ReadingListRepository,
    database: JPRoomDatabase
) = suspendCancellableCoroutine<FetchResult<ReadingListWithOffset>> { cont ->

    launch(Dispatchers.IO) {
        CacheReadCoroutine(database, repository, cont).invoke(this)
    }
    cont.invokeOnCancellation(LoadErrorLogger(repository))

}
