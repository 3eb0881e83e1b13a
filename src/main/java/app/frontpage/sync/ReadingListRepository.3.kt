package app.frontpage.sync

import dk.jp.android.entities.capi.article.Article
import dk.jp.common.JPLog
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import readinglist.AccessState
import app.sync.ArticleLoader
import app.sync.FetchStatus
import app.util.MapMerger
import util.extractAnyIdOrFallback

class ReadingListRepository {
    suspend fun saveEntry(loader: ArticleLoader, body: RequestBody, id: Int): AccessState {
        return coroutineScope {
            // The launched child runs on the IO dispatcher and hands its result back through the
            // continuation; coroutineScope does not return until that child finishes.
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val result = performSave(loader, body, id)
                    continuation.resume(result)
                }
                // A cancellation cause may be null; reportError logs only a non-null one.
                continuation.invokeOnCancellation { cause ->
                    reportError(cause)
                }
            }
        }
    }

    private suspend fun performSave(loader: ArticleLoader, body: RequestBody, id: Int): AccessState {
        return when (loader) {
            ArticleLoader.OFFLINE -> {
                val savedSuccessfully = loadOfflineEntry(id.toString(), database)
                accessStateOf(savedSuccessfully)
            }
            ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                val offlineResult = fetchEntry(body, id, ArticleLoader.OFFLINE)
                // Retry with the default loader when the offline attempt failed
                if (offlineResult == AccessState.FAILED) {
                    fetchEntry(body, id)
                } else {
                    offlineResult
                }
            }
            // These loaders go to the network only, with no fallback.
            ArticleLoader.ONLINE, ArticleLoader.INITIAL -> onlineSave(body, id)
            ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                val onlineResult = fetchEntry(body, id, ArticleLoader.ONLINE)
                // Only a lost connection or a failure falls back to the offline loader;
                // UNAUTHORIZED and both reading-list states are returned as they are.
                if (onlineResult == AccessState.MISSING_INTERNET_CONNECTION || onlineResult == AccessState.FAILED) {
                    fetchEntry(body, id, ArticleLoader.OFFLINE)
                } else {
                    onlineResult
                }
            }
        }
    }

    private suspend fun onlineSave(body: RequestBody, id: Int): AccessState {
        val httpUrl = HttpUrl.Builder()
            .scheme("https")
            .host(config.host)
            .a("readingListEntry/$id")
            .b("siteName", "medwatch")
            .build()
        val request = RequestSpec(HttpMethod.PUT, body)
        val result = sendRequest(httpUrl, Request.Builder(), request, false)

        // A missing payload counts as FAILED, the same as any status code other than 200 or 401.
        return result.payload
            ?.let { httpResponse ->
                when (httpResponse.code) {
                    HttpURLConnection.HTTP_OK -> {
                        // String.toBoolean() is true only for "true" in any letter case, so any
                        // other body text counts as "not in list". Null comes only from a missing
                        // body.
                        when (httpResponse.text?.toBoolean()) {
                            true -> {
                                // The cache is written only after a 200 with a body, so a failed
                                // call leaves it unchanged.
                                updateCache(id.toString(), true)
                                AccessState.IS_IN_READING_LIST
                            }

                            false -> {
                                updateCache(id.toString(), false)
                                AccessState.IS_NOT_IN_READING_LIST
                            }

                            null -> AccessState.FAILED
                        }
                    }

                    HttpURLConnection.HTTP_UNAUTHORIZED -> AccessState.UNAUTHORIZED
                    else -> AccessState.FAILED
                }
            }
            ?: AccessState.FAILED
    }

    private suspend fun fetchEntries(
        ids: Set<String>,
        loader: ArticleLoader
    ): FetchResult<Map<String, Article>> {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    // Ids that give null are dropped, and ids that normalise to the same value
                    // collapse into one entry of the set.
                    val validIds = ids.mapNotNull { it.extractAnyIdOrFallback(true) }.toSet()

                    val result = when (loader) {
                        ArticleLoader.OFFLINE -> loadArticles(validIds)

                        ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                            val (status, articles, error) = fetchArticlesFrom(validIds, ArticleLoader.OFFLINE)
                            // A null article map puts every id in nonLoaded.
                            val (loaded, nonLoaded) = validIds.partition { id ->
                                articles?.get(id) != null
                            }

                            if (nonLoaded.isEmpty()) {
                                FetchResult(status, articles, error)
                            } else {
                                // Load the articles missing from the offline result
                                val (subStatus, subArticles, subError) = launchLoad(nonLoaded.toSet())
                                // The status comes from the second load only when the offline pass
                                // found nothing. The error always comes from the second load.
                                FetchResult(
                                    status = if (loaded.isEmpty()) subStatus else status,
                                    payload = MapMerger.merge(articles, subArticles),
                                    error = subError
                                )
                            }
                        }

                        ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                            val (status, articles, error) = fetchArticlesFrom(validIds, ArticleLoader.ONLINE)
                            val (_, nonLoaded) = validIds.partition { id ->
                                articles?.get(id) != null
                            }

                            if (nonLoaded.isEmpty()) {
                                FetchResult(status, articles, error)
                            } else {
                                // Fall back to stored articles for the ones missing online
                                val subResult = loadArticles(nonLoaded.toSet())
                                val merged = MapMerger.merge(articles, subResult.payload)
                                FetchResult(
                                    status = if (status != FetchStatus.OK) subResult.status else status,
                                    payload = merged,
                                    error = error
                                )
                            }
                        }

                        else -> launchLoad(validIds)
                    }
                    continuation.resume(result)
                }
                continuation.invokeOnCancellation { cause ->
                    reportError(cause)
                }
            }
        }
    }

    /**
     * Null means the result could not be read, and maps to FAILED.
     */
    private fun accessStateOf(value: Boolean?): AccessState =
        when (value) {
            true -> AccessState.IS_IN_READING_LIST
            false -> AccessState.IS_NOT_IN_READING_LIST
            null -> AccessState.FAILED
        }

    private fun reportError(e: Throwable?) {
        // fillInStackTrace replaces the throwable's recorded trace with the current stack before
        // it is logged.
        e?.also { error ->
            JPLog.logCrashlytics(
                crashlytics(),
                tag,
                error.fillInStackTrace()
            )
        }
    }
}
