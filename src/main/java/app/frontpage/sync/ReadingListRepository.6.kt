package app.frontpage.sync

import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.capi.searchResults.SearchResults
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import readinglist.AccessState
import app.sync.ArticleLoader
import app.sync.FetchStatus
import cache.CacheHit

/**
 * Reading list requests and cached article and search result lookups.
 */
class ReadingListRepository(
    private val baseCacheRepository: AuthlessCacheRepository
) : CacheRepository by baseCacheRepository {

    /**
     * Both outcomes come back as the FetchResult, so a non-OK status is returned to the caller
     * rather than thrown. Only an exception from fetch surfaces as a thrown error.
     */
    suspend fun storeEntry(entry: ArticleLoader): Any? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                try {
                    val result = fetch(
                        url = entry.buildUrl(environment.bffHost()),
                        cacheToSave = Pair(entry.tableName(), "pr"),
                        useCache = true
                    )

                    // This branch resumes with the same value as the line below. It exists only to
                    // end the coroutine early.
                    if (result.status != FetchStatus.OK) {
                        continuation.resume(result)
                        return@launch
                    }

                    continuation.resume(result)
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }

            // The cause is null on a plain cancellation, so only a cancellation that carries an
            // exception is logged.
            continuation.invokeOnCancellation { e ->
                e?.let {
                    JPLog.logCrash(crashlytics(), TAG, it.fillInStackTrace())
                }
            }
        }
    }

    /**
     * The work runs in its own IO scope, not a child of the caller, so cancelling the caller does
     * not stop the request.
     */
    suspend fun deleteReadingListEntry(entryId: Int, body: RequestBody): AccessState = suspendCancellableCoroutine { continuation ->
        CoroutineScope(Dispatchers.IO).launch {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(environment.bffHost())
                .addPathSegments("readingListEntry/" + entryId)
                .addQueryParameter("siteName", "newsdesk")
                .build()
            val builder = Request.Builder()
            val request =
                RequestSpec(method = HttpMethod.DELETE, body = body)

            // A delete must reach the server, so the cache is bypassed.
            val cachedResult = fetch(url, builder, request, useCache = false)

            // A missing payload or status code counts as FAILED, as does any code other than 204
            // or 401.
            val outcome = when ((cachedResult.payload as ArticleJsonPayload?)?.statusCode) {
                204 -> AccessState.REMOVED
                401 -> AccessState.UNAUTHORIZED
                else -> AccessState.FAILED
            }

            continuation.resume(outcome)
        }
        continuation.invokeOnCancellation {
            it?.let {
                JPLog.logCrash(crashlytics(), TAG, it.fillInStackTrace())
            }
        }
    }

    /**
     * The status is CACHE even when the template is null. That happens when there is no cached
     * entry, when its payload is blank, or when decoding fails. GENERAL_ERROR is returned only
     * when the lookup is not a CacheHit or something else throws.
     */
    suspend fun loadArticleTemplate(database: JPRoomDatabase): FetchResult {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val result = try {
                        val entry = database.cachedEntries().get()
                        val template = if (entry != null) {
                            // The lookup is needed only when an entry exists, so an empty cache
                            // never hits the CacheHit check.
                            val lookup = cacheLookup()
                            // Only a cache hit carries a decoder
                            if (lookup !is CacheHit) {
                                throw IllegalArgumentException().fillInStackTrace()
                            }
                            val decoder = lookup.decoder()
                            val json = entry.payload()
                            if (!json.isNullOrBlank()) {
                                try {
                                    decoder.decodeFromString<ArticleTemplate>(json)
                                } catch (e: Exception) {
                                    // A decode failure is logged and treated as an absent
                                    // template, not as an error.
                                    JPLog.logException(crashlytics(), TAG, e, "")
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                        FetchResult(FetchStatus.CACHE, template)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics(), TAG, e.fillInStackTrace())
                        FetchResult(FetchStatus.GENERAL_ERROR, error = e)
                    }

                    continuation.resume(result)
                }

                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logCrash(crashlytics(), TAG, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    suspend fun fetchSearchResults(requestUrl: HttpUrl, builder: Request.Builder, request: RequestSpec, useCache: Boolean = false): FetchResult {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val fetchResult = executeRequest(requestUrl, builder, request, useCache)

                    // A non-OK result is passed on with its status and error only, and its payload
                    // is dropped.
                    if (fetchResult.status != FetchStatus.OK) {
                        continuation.resume(FetchResult(fetchResult.status, error = fetchResult.error))
                        return@launch
                    }
                    try {
                        // This is taken once, after the response arrives, so the result and every
                        // map value carry the same save time.
                        val timeInbound = System.currentTimeMillis()
                        val lookup = cacheLookup()
                        val jsonResult = (fetchResult.payload as ArticleJsonPayload?)?.json
                        // Only a cache hit carries a decoder
                        if (lookup !is CacheHit) {
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val decoder = lookup.decoder()
                        val searchResults: Any? = if (!jsonResult.isNullOrBlank()) {
                            try {
                                decoder.decodeFromString<SearchResults>(jsonResult)
                            } catch (jse: Exception) {
                                // The URL key is set before logging so the report shows which
                                // request returned undecodable JSON.
                                crashlytics()?.setCustomKey("url", requestUrl.toString())
                                JPLog.logException(crashlytics(), TAG, jse, "")
                                null
                            }
                        } else {
                            null
                        }

                        when (searchResults) {
                            is WhenSavedFromBFFInterface -> {
                                searchResults.setWhenSavedFromBFF(timeInbound)
                            }

                            is Map<*, *> -> {
                                // Only values that implement WhenSavedFromBFFInterface are
                                // stamped. Other values are left unchanged.
                                searchResults.values.forEach {
                                    if (it is WhenSavedFromBFFInterface) {
                                        it.setWhenSavedFromBFF(timeInbound)
                                    }
                                }
                            }

                            else -> {}
                        }
                        continuation.resume(FetchResult(FetchStatus.OK, searchResults))

                    } catch (e: Exception) {
                        crashlytics()?.setCustomKey("url", requestUrl.toString())
                        JPLog.logCrash(crashlytics(), TAG, e.fillInStackTrace())
                        continuation.resume(FetchResult(FetchStatus.GENERAL_ERROR, error = e))
                    }
                }

                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logCrash(crashlytics(), TAG, it.fillInStackTrace())
                    }
                }
            }
        }
    }
}
