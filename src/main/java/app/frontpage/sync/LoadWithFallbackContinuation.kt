/*
 * Suspends the caller while SafeRequestContinuation runs on the IO dispatcher. That continuation
 * fetches articles and passes any data to block, or falls back to loader when there is none. It
 * then resumes the caller.
 */
package app.frontpage.sync

import dk.jp.android.entities.capi.article.Article
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request

internal class LoadWithFallbackContinuation(
    private val repo: ReadingListRepository,
    private val url: HttpUrl,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val useCache: Boolean,
    private val block: suspend (Map<String, Article>) -> Unit,
    private val loader: suspend () -> FetchResult<Map<String, Article>>?,
) {
    suspend fun run(scope: CoroutineScope): FetchResult<Map<String, Article>> =
        suspendCancellableCoroutine { cont ->
            scope.launch(Dispatchers.IO) {
                SafeRequestContinuation(repo, url, builder, spec, useCache, block, cont, loader).run()
            }
            // Cancelling the wait only logs its cause, and a null cause is skipped.
            cont.invokeOnCancellation { SafeRequestCancellationLogger(repo).logError(it) }
        }
}
