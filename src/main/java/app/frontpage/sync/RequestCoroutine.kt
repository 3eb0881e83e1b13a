/*
 * Turns the continuation-based ServicePageParseCoroutine into a plain suspending call. The caller
 * suspends while the parse runs on the IO dispatcher and resumes the continuation with its
 * FetchResult. Cancellation is logged through SubRequestErrorLogger.
 */
package app.frontpage.sync

import app.frontpage.sync.ReadingListRepository.RequestSpec
import dk.jp.android.entities.capi.servicePage.ServicePage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun CoroutineScope.RequestCoroutine(
    repository: ReadingListRepository,
    rootUrl: HttpUrl?,
    request: Request.Builder,
    spec: RequestSpec,
    useCache: Boolean
): FetchResult<ServicePage> = suspendCancellableCoroutine { cont ->
    launch(Dispatchers.IO) {
        repository.ServicePageParseCoroutine(
            rootUrl,
            request,
            spec,
            useCache,
            cont
        )
    }
    // A null cause is ignored by the logger, so a normal cancellation logs nothing.
    cont.invokeOnCancellation(SubRequestErrorLogger(repository))
}
