package app.frontpage.sync

import app.serialization.JsonDataSerializer
import app.sync.FetchStatus
import app.util.putQueryParameter
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.searchResults.SearchResults
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request

private class ReadingListRepository : BaseRepository() {
    /**
     * A null Throwable passes through without logging. A non-null one is sent to logCrash and then
     * returned.
     */
    private val Throwable?.logFailure: Throwable?
        get() = this?.also { JPLog.logCrash(crashlytics, this@ReadingListRepository.message, it) }

    suspend fun search(query: String, isEncodedQuery: Boolean): FetchResult<SearchResults> =
            suspendCancellableCoroutine { cont ->
                launch {
                    val urlBuilder = HttpUrl.Builder()
                            .scheme("https")
                            .host(apiConfig.searchHost)
                            .addPathSegment("search")
                    if (isEncodedQuery) {
                        // The query arrives as an already encoded "/?..." string
                        urlBuilder.encodedQuery(query.removePrefix("/?"))
                    } else {
                        urlBuilder.addQueryParameter("query", query)
                        urlBuilder.putQueryParameter("offset", "0")
                        urlBuilder.putQueryParameter("rows", "30")
                    }
                    // This runs after both branches, so siteName is appended to an already encoded
                    // query as well.
                    val url = urlBuilder
                            .addQueryParameter("siteName", "examplesite")
                            .build()
                    val queryParameter = url.queryParameter("query")
                    // A missing or blank "query" parameter fails with GENERAL_ERROR before any
                    // request is sent. In the encoded branch this means the encoded string must
                    // itself carry "query".
                    val result = if (queryParameter.isNullOrBlank()) {
                        FetchResult(
                                status = FetchStatus.GENERAL_ERROR,
                                data = null,
                                error = IllegalStateException("Query is not valid: $query")
                        )
                    } else {
                        try {
                            // Fetch the results from the APIs
                            coroutineScope {
                                // With a no-op onResponse and an onError that returns null, the
                                // fetched result comes back unchanged.
                                awaitRequest(
                                        url = url,
                                        builder = Request.Builder(),
                                        requestSpec = RequestSpec(method = RequestMethod.GET, body = null),
                                        skipCache = false,
                                        onResponse = { },
                                        onError = { null }
                                )
                            }
                        } catch (exception: Exception) {
                            // The URL is set as a custom key before logging so that the crash
                            // report carries it.
                            crashlytics?.setCustomKey("url", url.toString())
                            // fillInStackTrace replaces the exception's trace with the trace at
                            // this point.
                            exception
                                    .fillInStackTrace()
                                    .logFailure
                            FetchResult(
                                    status = FetchStatus.GENERAL_ERROR,
                                    data = null,
                                    error = exception
                            )
                        }
                    }
                    // The result is built on every path, including errors, so this is the only
                    // resume.
                    cont.resume(result)
                }
                // Logs the cause when this coroutine is cancelled
                cont.invokeOnCancellation { th -> th?.fillInStackTrace().logFailure }
            }

    /**
     * Launches the request on the IO dispatcher and suspends until it has finished.
     *
     * @param onResponse is called with the data of a response that has data.
     * @param onError is called when the response has no data; a non-null result replaces the response.
     */
    private suspend inline fun CoroutineScope.awaitRequest(
            url: HttpUrl,
            builder: Request.Builder,
            requestSpec: RequestSpec,
            skipCache: Boolean = false,
            noinline onResponse: suspend (SearchResults) -> Unit,
            noinline onError: suspend () -> FetchResult<SearchResults>?
    ): FetchResult<SearchResults> =
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.IO) {
                    // This runs on Dispatchers.IO, and sendRequest resumes the continuation itself
                    // once the fetch and its callbacks finish.
                    sendRequest(
                            url = url,
                            builder = builder,
                            requestSpec = requestSpec,
                            skipCache = skipCache,
                            onResponse = onResponse,
                            onError = onError,
                            cont = cont
                    )
                }
                // Logs the cause when this coroutine is cancelled
                cont.invokeOnCancellation { th -> th?.fillInStackTrace().logFailure }
            }

    private suspend inline fun CoroutineScope.sendRequest(
            url: HttpUrl,
            builder: Request.Builder,
            requestSpec: RequestSpec,
            skipCache: Boolean,
            crossinline onResponse: suspend (SearchResults) -> Unit,
            crossinline onError: suspend () -> FetchResult<SearchResults>?,
            cont: CancellableContinuation<FetchResult<SearchResults>>
    ) {
        val response = coroutineScope {
            fetchSearchResults(
                    url = url,
                    builder = builder,
                    requestSpec = requestSpec,
                    skipCache = skipCache
            )
        }
        val data = response.data
        val result = if (data == null) {
            try {
                // A null from onError keeps the fetched response, including its status and error.
                // A non-null result replaces it.
                onError() ?: response
            } catch (exception: Exception) {
                crashlytics?.setCustomKey("url", url.toString())
                exception
                        .fillInStackTrace()
                        .logFailure
                FetchResult(
                        status = FetchStatus.GENERAL_ERROR,
                        data = null,
                        error = exception
                )
            }
        } else {
            try {
                // A failure in onResponse is only logged and does not change the result; the
                // fetched response is still returned.
                onResponse(data)
            } catch (exception: Exception) {
                crashlytics?.setCustomKey("url", url.toString())
                exception.fillInStackTrace().logFailure
            }
            response
        }
        // Every branch above produces a result, so the continuation is resumed exactly once.
        cont.resume(result)
    }

    private suspend inline fun awaitArticles(uuidList: Set<String>): FetchResult<Map<String, Article>> =
            suspendCancellableCoroutine { cont ->
                launch {
                    val response = articles(uuidList)
                    val result = response.data
                            ?.mapNotNull { (k, v) ->
                                try {
                                    val serializer = dataSerializer
                                    val content = v.json
                                    // Any serializer other than JsonDataSerializer throws here for
                                    // every entry. Each entry is then dropped at the outer catch,
                                    // so the call yields an empty map with CACHE status.
                                    if (serializer !is JsonDataSerializer) {
                                        throw IllegalArgumentException().fillInStackTrace()
                                    }
                                    val format = serializer.json
                                    // Null or blank JSON counts as no article, and the entry is
                                    // dropped silently without logging.
                                    val article: Article? = if (content?.takeUnless { it.isBlank() } != null) {
                                        try {
                                            format.decodeFromString<Article>(content)
                                        } catch (exception: Exception) {
                                            JPLog.logError(crashlytics, message, exception, "")
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                    // Only entries that decoded successfully survive; mapNotNull
                                    // removes the rest.
                                    article?.let { k to it }
                                } catch (cause: Exception) {
                                    JPLog.logError(crashlytics, message, cause.fillInStackTrace(), "")
                                    null
                                }
                            }
                            ?.toMap()
                            ?.let { FetchResult(status = FetchStatus.CACHE, data = it) }
                            ?: FetchResult(
                                    status = response.status,
                                    data = null,
                                    error = response.error
                            )
                    cont.resume(result)
                }
                // Logs the cause when this coroutine is cancelled
                cont.invokeOnCancellation { th -> th?.fillInStackTrace().logFailure }
            }
}
