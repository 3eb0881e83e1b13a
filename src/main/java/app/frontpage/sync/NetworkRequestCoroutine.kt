/*
 * Wraps ReadingListLoadContinuation in a suspending call. The caller suspends while a child IO
 * coroutine of the given scope runs the request described by the url, builder and spec.
 * cacheAllowed, the page callback and the fallback supplier are passed to the loader unchanged, so
 * their effect is decided there. If the caller is cancelled first, ContinuationErrorLogger logs
 * the cause.
 */
package app.frontpage.sync

import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import app.frontpage.sync.ReadingListRepository.ReadingListLoadContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request

class NetworkRequestCoroutine(
    private val repository: ReadingListRepository,
    private val url: HttpUrl,
    private val requestBuilder: Request.Builder,
    private val requestSpec: ReadingListRepository.RequestSpec,
    private val cacheAllowed: Boolean,
    private val callback: suspend (ReadingListWithOffset) -> Unit,
    private val fallback: suspend () -> FetchResult<ReadingListWithOffset>?,
) : suspend (CoroutineScope) -> FetchResult<ReadingListWithOffset> {
    override suspend fun invoke(scope: CoroutineScope): FetchResult<ReadingListWithOffset> {
        return suspendCancellableCoroutine { continuation ->
            // the request runs in its own child coroutine and resumes the continuation with its result
            scope.launch(Dispatchers.IO) {
                // The loader holds the continuation, and nothing in this class resumes it, so the
                // value returned is whatever the loader delivers.
                ReadingListLoadContinuation(
                    repository, url, requestBuilder, requestSpec, cacheAllowed, callback, continuation, fallback
                ).invoke()
            }
            continuation.invokeOnCancellation(ContinuationErrorLogger(repository))
        }
    }
}
