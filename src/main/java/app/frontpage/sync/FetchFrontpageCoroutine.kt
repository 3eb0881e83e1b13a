/*
 * Runs fetchWithFallback on the IO dispatcher inside the given scope and suspends until it resumes
 * with the final result. Callers therefore get the map after insertBlock has handled it, or
 * nullBlock's replacement when no data was parsed. LogErrorHandler logs cancellation causes.
 */
package app.frontpage.sync

import app.frontpage.sync.ReadingListRepository.RequestSpec
import dk.jp.android.entities.frapi.frontpage.Frontpage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun ReadingListRepository.fetchFrontpage(
    url: HttpUrl,
    requestBuilder: Request.Builder,
    requestSpec: RequestSpec,
    insertBlock: suspend (Map<String, Frontpage>) -> Unit,
    nullBlock: suspend () -> FetchResult<Map<String, Frontpage>>?,
    useCache: Boolean,
    coroutineScope: CoroutineScope
): FetchResult<Map<String, Frontpage>> = suspendCancellableCoroutine { continuation ->
    coroutineScope.launch(Dispatchers.IO) { continuation.resume(fetchWithFallback(url, requestBuilder, requestSpec, useCache, insertBlock, nullBlock)) }
    // Registered after the launch. A cancellation with a non-null cause is logged and nothing else
    // is done.
    continuation.invokeOnCancellation(LogErrorHandler(this))
}
