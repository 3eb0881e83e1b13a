/*
 * Fetches and parses a frontpage map, then branches on whether data came back. With data,
 * insertBlock gets the map, and the fetched result is returned even if insertion throws. Without
 * data, nullBlock may supply a replacement result. Exceptions from either block are logged with
 * the url as a custom key.
 */
package app.frontpage.sync

import app.frontpage.sync.ReadingListRepository.RequestSpec
import app.sync.FetchStatus
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun ReadingListRepository.fetchWithFallback(
    url: HttpUrl,
    requestBuilder: Request.Builder,
    requestSpec: RequestSpec,
    useCache: Boolean,
    insertBlock: suspend (Map<String, Frontpage>) -> Unit,
    nullBlock: suspend () -> FetchResult<Map<String, Frontpage>>?
): FetchResult<Map<String, Frontpage>> {
    // coroutineScope gives fetchAndAwait a scope for its IO job and returns only after that job
    // has finished.
    val mainResult = coroutineScope { fetchAndAwait(url, requestBuilder, requestSpec, useCache, this) }

    return if (mainResult.data == null) {
        try {
            // A null from nullBlock keeps the original no-data result, such as a non-OK status
            // from the request.
            nullBlock() ?: mainResult
        } catch (e: Exception) {
            crashlytics?.setCustomKey("url", url.toString())
            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }
    } else {
        try {
            insertBlock(mainResult.data)
        } catch (e: Exception) {
            crashlytics?.setCustomKey("url", url.toString())
            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
        }
        mainResult
    }
}
