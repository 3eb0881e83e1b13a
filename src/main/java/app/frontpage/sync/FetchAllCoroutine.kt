/*
 * Runs the retrying fetch off the caller's thread and hands its outcome back. run suspends the
 * caller, launches FetchWithRetryCoroutine on the IO dispatcher inside the given scope, and
 * resumes with the FetchResult it returns. Every constructor argument, including the onData
 * handler and the retry fallback, is passed to it unchanged.
 */
package app.frontpage.sync

import dk.jp.android.entities.jobAds.JobAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request
import kotlin.coroutines.resume

internal class FetchAllCoroutine(
    private val repository: ReadingListRepository,
    private val url: HttpUrl?,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val cached: Boolean,
    private val onData: suspend (List<JobAd>) -> Unit,
    private val retry: suspend () -> FetchResult<List<JobAd>>?,
) {
    suspend fun run(scope: CoroutineScope): FetchResult<List<JobAd>> = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.IO) {
            continuation.resume(FetchWithRetryCoroutine(repository, url, builder, spec, cached, onData, retry).run())
        }
        // If the wait is cancelled, a non-null cause is crash-logged.
        continuation.invokeOnCancellation(RetryErrorLogHandler(repository))
    }
}
