/*
 * Bridges parseResponse into a suspending call. It launches parseResponse on the IO dispatcher in
 * the given scope and resumes the suspended caller with its FetchResult. LogFetchErrorHandler logs
 * any cancellation cause.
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

internal suspend fun ReadingListRepository.fetchAndAwait(url: HttpUrl, requestBuilder: Request.Builder, requestSpec: RequestSpec, useCache: Boolean, coroutineScope: CoroutineScope): FetchResult<Map<String, Frontpage>> = suspendCancellableCoroutine { continuation ->
    coroutineScope.launch(Dispatchers.IO) { continuation.resume(parseResponse(url, requestBuilder, requestSpec, useCache)) }
    // The handler gets the cancellation cause and logs it only when that cause is non-null.
    continuation.invokeOnCancellation(LogFetchErrorHandler(this))
}
