/*
 * Suspending wrapper around RetryRequestCoroutine. The caller suspends while the request, the
 * optional fallback and the page storing run on the IO dispatcher, and it resumes with the final
 * FetchResult. Cancellation is logged by RequestErrorLogger.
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

internal suspend fun CoroutineScope.RequestWithRetryCoroutine(
    repository: ReadingListRepository,
    rootUrl: HttpUrl?,
    request: Request.Builder,
    spec: RequestSpec,
    useCache: Boolean,
    pageStore: PageStoreCoroutine,
    fallback: suspend () -> FetchResult<ServicePage>?
): FetchResult<ServicePage>
        = suspendCancellableCoroutine { cont ->

    launch(Dispatchers.IO){
        // RetryRequestCoroutine resumes cont itself, so this launch returns nothing to the caller.
        repository.RetryRequestCoroutine(
            rootUrl,
            request,
            spec,
            useCache,
            pageStore,
            cont,
            fallback
        )
    }
    cont.invokeOnCancellation(RequestErrorLogger(repository))
}
