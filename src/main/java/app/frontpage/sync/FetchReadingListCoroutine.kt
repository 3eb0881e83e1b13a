/*
 * Turns ReadingListSourceFetcher, which reports through a continuation, into a plain suspending
 * call. The caller suspends, the fetcher runs in a child IO coroutine of the given scope, and the
 * value returned is whatever the fetcher resumes the continuation with.
 */
package app.frontpage.sync

import app.sync.ArticleLoader
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.RequestBody

class FetchReadingListCoroutine(
    private val mode: ArticleLoader,
    private val repository: ReadingListRepository,
    private val body: RequestBody,
    private val offset: Int,
) : suspend (CoroutineScope) -> FetchResult<ReadingListWithOffset> {
    override suspend fun invoke(scope: CoroutineScope): FetchResult<ReadingListWithOffset> {
        return suspendCancellableCoroutine { continuation ->
            scope.launch(Dispatchers.IO) {
                ReadingListSourceFetcher(mode, repository, body, offset, continuation).invoke(this)
            }
            // If the caller is cancelled before the fetcher resumes, FetchErrorLogger logs the
            // cause.
            continuation.invokeOnCancellation(FetchErrorLogger(repository))
        }
    }
}
