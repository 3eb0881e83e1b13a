package app.frontpage.sync

import app.sync.ArticleLoader
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import fo.i_2
import fo.z0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.RequestBody

/**
 * Suspends the caller until the launched ReadingListSourceFetcher resumes it with the result for
 * mode and offset.
 */
class FetchReadingListCoroutine(
    private val mode: ArticleLoader,
    private val repository: ReadingListRepository,
    private val body: RequestBody,
    private val offset: Int,
) : suspend (CoroutineScope) -> FetchResult<ReadingListWithOffset> {
    override suspend fun invoke(scope: CoroutineScope): FetchResult<ReadingListWithOffset> {
        return suspendCancellableCoroutine { continuation ->
            i_2.d(
                scope, z0_2.b(),
                null,
                ReadingListSourceFetcher(mode, repository, body, offset, continuation),
                2,
                null,
            )
            // Cancelling the wait only logs the cause.
            continuation.invokeOnCancellation(FetchErrorLogger(repository))
        }
    }
}
