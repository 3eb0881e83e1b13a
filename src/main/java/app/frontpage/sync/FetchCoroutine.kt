/*
 * Runs ParseResponseCoroutine once, off the caller's thread. fetch suspends, launches it on the IO
 * dispatcher in the supplied scope and resumes with its FetchResult. No retry or data handling
 * happens here; FetchWithRetryCoroutine adds those around this call.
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

internal class FetchCoroutine(
    private val repository: ReadingListRepository,
    private val url: HttpUrl?,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val cached: Boolean,
) {
    suspend fun fetch(scope: CoroutineScope): FetchResult<List<JobAd>> = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.IO) {
            continuation.resume(ParseResponseCoroutine(repository, url, builder, spec, cached).run())
        }
        // If the wait is cancelled, a non-null cause is crash-logged.
        continuation.invokeOnCancellation(ErrorLogHandler(repository))
    }
}
