package app.frontpage.sync

import app.articles.ArticleIdValue
import app.serialization.JsonConverter
import app.sync.ArticleLoader
import app.sync.FetchStatus
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request

class ReadingListRepository {
    private suspend fun launchLoad(articleIds: Set<String>): FetchResult = loadArticles(articleIds)

    private suspend fun loadArticles(articleIds: Set<String>): FetchResult {
        return coroutineScope {
            // The IO child resumes the continuation. If the caller is cancelled first, the handler
            // only logs the cause.
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    cancellableContinuation.resumeWith(Result.success(fetchArticleMap(articleIds)))
                }
                cancellableContinuation.invokeOnCancellation(::logRequestFailure)
            }
        }
    }

    private suspend fun loadArticleEntries(
        articleIds: Set<String>,
        loader: ArticleLoader,
    ): FetchResult {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    cancellableContinuation.resumeWith(Result.success(launchLoad(articleIds)))
                }
                cancellableContinuation.invokeOnCancellation(::logRequestFailure)
            }
        }
    }

    private suspend fun fetchArticleMap(articleIds: Set<String>): FetchResult {
        // An empty set returns IGNORED and makes no network call.
        if (articleIds.isEmpty()) {
            return FetchResult(FetchStatus.IGNORED, null)
        }

        // Any failure reading the cached ids leaves this null, so the request still goes out, just
        // without any cache headers.
        val cachedIds =
            try {
                @Suppress("UNCHECKED_CAST")
                fetchCachedIds(articleIds).data as Map<String, ArticleIdValue>?
            } catch (e: Exception) {
                null
            }
        val cachedMap =
            cachedIds?.mapValues { (_, articleId: ArticleIdValue) -> articleId.value() }

        val urlBuilder =
            HttpUrl.Builder()
                .scheme("https")
                .host(apiHost().value())
                .addPathSegments("capi/articleMap")

        val requestBuilder = Request.Builder()
        articleIds.forEach { id ->
            urlBuilder.addQueryParameter("articleId", id)
            val cachedValue = cachedMap?.get(id)
            if (cachedValue != null) {
                // Each id with a cached value is sent as a header named by the id itself, carrying
                // that value. Ids with no cached value get no header.
                requestBuilder.addHeader(id, cachedValue)
            }
        }

        // Each id adds its own articleId parameter, in set order, before siteName. For ids {a, b}
        // the query is ?articleId=a&articleId=b&siteName=medwatch.
        return fetchArticle<Map<String, ArticleTemplate>>(
            urlBuilder.addQueryParameter("siteName", "medwatch").build(),
            requestBuilder,
            RequestSpec(HttpMethod.GET, null),
            cacheResponse = true,
        )
    }

    private suspend fun cachedArticleExists(
        database: JPRoomDatabase?,
        articleId: String,
    ): Boolean? {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    cancellableContinuation.resumeWith(Result.success(cacheLookupCoroutine(database, articleId)))
                }
                cancellableContinuation.invokeOnCancellation(::logCacheLookupFailure)
            }
        }
    }

    private fun cacheLookupCoroutine(
        database: JPRoomDatabase?,
        articleId: String,
    ): Boolean? {
        return try {
            // A null database or dao gives null, not false.
            database?.readingDao()?.exists(articleId)
        } catch (e: Exception) {
            // Lookup errors are logged and reported as null, never thrown.
            JPLog.logCrash(crashlytics(), logTag(), e.fillInStackTrace(), "")
            null
        }
    }

    private suspend inline fun <reified T> fetchArticle(
        url: HttpUrl,
        builder: Request.Builder,
        spec: RequestSpec,
        cacheResponse: Boolean,
    ): FetchResult {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    val requestResult = executeRequest(url, builder, spec, cacheResponse)
                    val result =
                        if (requestResult.status != FetchStatus.OK) {
                            FetchResult(requestResult.status, null, requestResult.error)
                        } else {
                            try {
                                // The time is read before decoding, so every value stamped below
                                // gets the same time.
                                val nowMillis = System.currentTimeMillis()
                                val decoder = cacheLookup()
                                val body = requestResult.data as ArticleJsonPayload?
                                val jsonString = body?.json()
                                val tag = logTag()
                                val crash = crashlytics()
                                // Only JSON converters can decode the response body
                                if (decoder !is JsonConverter) {
                                    throw IllegalArgumentException().fillInStackTrace()
                                }
                                val json = decoder.json
                                val article: Any? =
                                    if (jsonString.isNullOrBlank()) {
                                        null
                                    } else {
                                        try {
                                            json.decodeFromString<T>(jsonString)
                                        } catch (cause: Exception) {
                                            crash?.setCustomKey("url", url.toString())
                                            JPLog.logCrash(crash, tag, cause, "")
                                            null
                                        }
                                    }

                                // A single article is stamped directly. For a map, only the values
                                // that implement the interface are stamped, and the rest are left
                                // unchanged.
                                when (article) {
                                    is WhenSavedFromBFFInterface -> {
                                        article.whenSavedFromBFF = nowMillis
                                    }

                                    is Map<*, *> -> {
                                        article.values
                                            .filterIsInstance<WhenSavedFromBFFInterface>()
                                            .forEach { value -> value.whenSavedFromBFF = nowMillis }
                                    }
                                }

                                FetchResult(FetchStatus.OK, article)
                            } catch (e: Exception) {
                                crashlytics()?.also { c -> c.setCustomKey("url", url.toString()) }
                                JPLog.logCrash(crashlytics(), logTag(), e.fillInStackTrace())
                                FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                            }
                        }
                    cancellableContinuation.resumeWith(Result.success(result))
                }
                cancellableContinuation.invokeOnCancellation(::logArticleFetchFailure)
            }
        }
    }

    private fun logRequestFailure(throwable: Throwable?) {
        // The log is written only when a cause is present.
        throwable?.let { JPLog.logCrash(crashlytics(), logTag(), it.fillInStackTrace()) }
    }

    private fun logCacheLookupFailure(throwable: Throwable?) {
        throwable?.let { JPLog.logCrash(crashlytics(), logTag(), it.fillInStackTrace()) }
    }

    private fun logArticleFetchFailure(throwable: Throwable?) {
        throwable?.let { JPLog.logCrash(crashlytics(), logTag(), it.fillInStackTrace()) }
    }
}
