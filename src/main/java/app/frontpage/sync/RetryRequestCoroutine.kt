/*
 * Runs one request for a service page and decides the final result. A page that came back is
 * stored through pageStore and returned, while an empty result triggers fallback. Errors from
 * storing are logged but leave the result unchanged; errors from fallback are logged and become a
 * GENERAL_ERROR result. The outcome is delivered by resuming cont rather than returned.
 */
package app.frontpage.sync

import app.frontpage.sync.ReadingListRepository.RequestSpec
import app.sync.FetchStatus
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun ReadingListRepository.RetryRequestCoroutine(
    rootUrl: HttpUrl?,
    request: Request.Builder,
    spec: RequestSpec,
    useCache: Boolean,
    pageStore: PageStoreCoroutine,
    cont: CancellableContinuation<FetchResult<ServicePage>>,
    fallback: suspend () -> FetchResult<ServicePage>?
) {
    // coroutineScope gives RequestCoroutine a scope whose IO child must finish before this line
    // returns.
    val result = coroutineScope {
        RequestCoroutine(
            this@RetryRequestCoroutine,
            rootUrl,
            request,
            spec,
            useCache
        )
    }

    cont.resumeWith(Result.success(
        when( result.data) {
            // Nothing came back: fall back to the retry, keeping the first result if it yields none.
            null ->
                try {
                    fallback() ?: result
                } catch (e: Exception) {
                    crashlytics?.setCustomKey(
                        "url",
                        rootUrl.toString()
                    )

                    JPLog.logCrash(
                        crashlytics,
                        tag,
                        e.fillInStackTrace()
                    )
                    // The exception is kept in the result so callers can see why the fallback
                    // failed.
                    FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                }
            else -> {
                try {
                    pageStore.invokeWithPage( result.data )
                }catch (e: Exception) {
                    crashlytics?.setCustomKey(
                        "url",
                        rootUrl.toString()
                    )

                    JPLog.logCrash(
                        crashlytics,
                        tag,
                        e.fillInStackTrace()
                    )
                }
                result

            }
        }
    )
    )
}
