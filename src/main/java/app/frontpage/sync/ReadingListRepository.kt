/*
 * Wraps the app's calls to the backend (through OkHttp) and to the Room database in suspend
 * functions. Each launches its blocking work on the IO dispatcher and suspends on a cancellable
 * continuation until that work resumes it with a result. Network reads go through executeRequest
 * and request, which add the Firebase ID token and app headers and wrap the outcome in a
 * FetchResult. Callers such as fetchArticle, fetchSearchResults and the reading-list readers then
 * decode the body with the Json carried by a CacheHit lookup. An ArticleLoader picks online,
 * offline, or one with the other as fallback. Cancellation handlers only log the cause to
 * Crashlytics.
 */
package app.frontpage.sync

import app.articles.ArticleIdValue
import app.bff.BffHostProvider
import app.firebase.auth.FirebaseAuthHelper
import app.network.HttpClientHolder
import app.network.addOptionalHeader
import app.serialization.CacheHit
import app.serialization.SerializationInterface
import app.sync.ArticleLoader
import app.sync.FetchStatus
import app.util.MapMerger
import app.util.extractAnyIdOrFallback
import auth.AuthManager
import auth.ConsentInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.searchResults.SearchResults
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.features.roomStorage.ArticleTemplateEntry
import dk.jp.android.features.roomStorage.CacheEntry
import dk.jp.android.features.roomStorage.CachedArticle
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.android.features.roomStorage.MenuCacheEntry
import dk.jp.android.features.roomStorage.ReadingListPageEntry
import dk.jp.android.features.roomStorage.ServicePageRecord
import dk.jp.android.features.roomStorage.TimestampStore
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import readinglist.AccessState

/**
 * The app's client for its backend (BFF): menu, front pages, articles, templates, job ads, search,
 * service pages and the reading list, each read from the backend or from the local cache as the
 * caller's loader says.
 */
class ReadingListRepository(
    val bffHostProvider: BffHostProvider,
    val cacheLookup: SerializationInterface,
    private val firebaseAuthHelper: FirebaseAuthHelper,
    val deviceInfo: ConsentInfo,
    val database: JPRoomDatabase,
    val authManager: AuthManager,
) {
    /**
     * Log tag for crash reports: the runtime simple class name. The sync debug traces use the TAG
     * constant instead.
     */
    val tag: String = javaClass.simpleName

    /**
     * Stores each front page that has articles as a CacheEntry keyed by its map key. This shows
     * the pattern used across the class. The IO job is launched as a child of coroutineScope, and
     * the function returns only once the job calls continuation.resume, so the caller continues
     * after the insert attempt.
     */
    suspend fun syncFrontpages(frontpages: Map<String, Frontpage>) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    // Front pages for which containsNoArticles() is true are never cached. If
                    // every page is like that, insertAll is called with an empty array.
                    frontpages.filter {
                        !it.value.containsNoArticles()
                    }.mapNotNull { (key, value) ->
                        try {
                            // Without a CacheHit there is no Json to encode with. The
                            // IllegalArgumentException thrown here is caught below, so with any
                            // other lookup every entry is dropped and nothing is stored.
                            val lookup = when (val decoder = cacheLookup) {
                                is CacheHit -> decoder
                                else -> throw IllegalArgumentException()
                            }
                            lookup
                                .json
                                .let { json ->
                                    value?.let {
                                        // An encoding failure is logged and yields null, which
                                        // skips the CacheEntry for that key only. The other pages
                                        // still go through.
                                        try {
                                            json.encodeToString(Frontpage.serializer(), it)
                                        } catch (e: Exception) {
                                            JPLog.logCrash(crashlytics, tag, e, "")
                                            null
                                        }
                                    }
                                }
                                ?.let {
                                    CacheEntry(key, it)
                                }
                        } catch (e: Exception) {
                            // Any other failure for one entry is logged and that entry is skipped.
                            // One bad page never stops the rest from being stored.
                            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace(), "")
                            null
                        }
                    }.toTypedArray().let { entries ->
                        try {
                            // All entries that survived go to the DAO in a single insertAll call.
                            // A failure there is logged and is not retried.
                            database
                                .frontPageDao()
                                .insertAll(*entries)
                        } catch (e: Exception) {
                            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        }
                    }
                    // Resumed after the insert attempt whether it worked or not, so the caller
                    // cannot tell from the return whether caching succeeded.
                    continuation.resume(Unit)
                }
                // Only logs a non-null cancellation cause. The launched job is a child of
                // coroutineScope and is cancelled along with it.
                continuation.invokeOnCancellation {
                    if (null != it) {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * The raw outcome of one HTTP call: the status code and the whole body read at once as a
     * string. body is null when the response carried no body.
     */
    data class ArticleJsonPayload(
        val code: Int?,
        val body: String?,
    )

    /**
     * Method and optional body for one request. OkHttp's Request.Builder.method rejects a GET with
     * a body and a PUT or POST without one, so callers must pair the two to match.
     */
    data class RequestSpec(
        val method: HttpMethod,
        val body: RequestBody?,
    )

    /**
     * The backend's answer to one request, sent with the user's Firebase ID token. Without
     * useCache the answer is fetched from the network even where a cached one could serve.
     */
    suspend fun executeRequest(
        url: HttpUrl?,
        requestBuilder: Request.Builder,
        requestSpec: RequestSpec,
        useCache: Boolean,
    ): FetchResult<ArticleJsonPayload> {
        /**
         * FORCE_NETWORK makes OkHttp bypass its HTTP cache. With useCache true, the builder's own
         * cache settings are left as they are.
         */
        if (!useCache) {
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
        }
        /**
         * Always asks for authentication. A null url makes requireNotNull throw
         * IllegalArgumentException before any request is built, and that exception reaches the
         * caller.
         */
        return request(true, requestBuilder, requireNotNull(url), requestSpec)
    }

    private suspend fun request(
        isAuthRequired: Boolean,
        requestBuilder: Request.Builder,
        url: HttpUrl,
        requestSpec: RequestSpec,
    ): FetchResult<ArticleJsonPayload> = coroutineScope {
        // Two nested continuations are used. The outer one receives the final FetchResult. The
        // inner one, bounded by withTimeout, receives the result of call.execute. FetchStatus.OK
        // means only that some response arrived: a 401 or 500 still comes back as OK, with the
        // code in ArticleJsonPayload for the caller to check.
        suspendCancellableCoroutine<FetchResult<ArticleJsonPayload>> { continuation ->
            launch(Dispatchers.IO) {
                // App info is read on the IO thread, so each request carries the platform, version
                // name and version code headers.
                val info = deviceInfo.getAppInfo()
                // Get the user's firebase authentication idToken
                val firestoreIdToken = if (isAuthRequired) {
                    firebaseAuthHelper.getIdToken()
                } else null

                // Without a token no request is sent. The caller gets IGNORED with no data and an
                // IllegalStateException, and return@launch skips everything below.
                if (isAuthRequired && firestoreIdToken == null) {
                    continuation.resume(
                        FetchResult(
                            FetchStatus.IGNORED,
                            null,
                            IllegalStateException("Unable to get firestore ID token")
                        )
                    )
                    return@launch
                }
                // method is applied last, so the RequestSpec decides the HTTP verb and body
                // whatever the builder held before.
                val request = requestBuilder.addOptionalHeader(
                    "firebaseIdToken",
                    firestoreIdToken
                ).addOptionalHeader(
                    "App-OS", info.platform
                ).addOptionalHeader(
                    "App-Version", info.versionName
                ).addOptionalHeader(
                    "App-Build-Number", info.versionCode
                ).url(
                    url
                ).method(
                    requestSpec.method.name,
                    requestSpec.body
                ).build()
                // Fetch the article URL:
                val call = HttpClientHolder.okHttpClient().newCall(request)
                // Declared outside the try so the finally block can close whatever response was
                // obtained, even if reading the body threw.
                var response: Response? = null
                val fetchResult = try {
                    // If the call is still running after 20 seconds, withTimeout cancels the inner
                    // continuation, whose handler cancels the OkHttp call. The resulting
                    // TimeoutCancellationException is caught below, and the result becomes
                    // GENERAL_ERROR.
                    val timeout = 20.seconds
                    withTimeout(timeout) {
                        // This launch is a child of the withTimeout scope, so the timeout also
                        // cancels it.
                        suspendCancellableCoroutine<FetchResult<ArticleJsonPayload>> { callContinuation ->
                            launch(Dispatchers.IO) {
                                val result = try {
                                    // execute blocks the IO thread, and the body is read in full
                                    // right here. Any HTTP code, including 4xx and 5xx, therefore
                                    // reaches the caller as OK together with that code and body.
                                    response = call.execute()
                                    FetchResult(
                                        FetchStatus.OK,
                                        ArticleJsonPayload(
                                            response!!.code, response!!.body?.string()
                                        )
                                    )
                                } catch (e: Exception) {
                                    // The failing URL is attached as a custom key before logging,
                                    // so the crash report shows which request broke.
                                    crashlytics?.apply {
                                        setCustomKey(
                                            "url",
                                            request.url.toString(),
                                        )
                                    }
                                    JPLog.logCrash(crashlytics, tag, e.fillInStackTrace(), "")
                                    // The status depends on connectivity at the moment of failure.
                                    // If the monitor reports no connection, the result is NO_NET.
                                    // Otherwise any exception from execute or from reading the
                                    // body gives GENERAL_ERROR.
                                    val fetchStatus = if (!NetworkConnectivityMonitor.instance.isConnected()) {
                                        FetchStatus.NO_NET
                                    } else {
                                        FetchStatus.GENERAL_ERROR
                                    }
                                    FetchResult(fetchStatus, null, e)
                                }
                                callContinuation.resume(result)
                            }
                            // Cancellation, the 20-second timeout included, cancels the OkHttp
                            // call so the blocked execute returns instead of holding the IO
                            // thread.
                            callContinuation.invokeOnCancellation {
                                call.cancel()
                                if (null != it) {
                                    JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reached on timeout or on any failure outside the inner try. The URL is
                    // logged and the result is GENERAL_ERROR with the exception.
                    crashlytics?.apply {
                        setCustomKey(
                            "url",
                            request.url.toString(),
                        )
                    }
                    JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                    FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                } finally {
                    // closeQuietly swallows any exception, so cleanup can never replace the result
                    // that was already computed.
                    response?.body?.also {
                        it.closeQuietly()
                    }
                    response?.also {
                        it.closeQuietly()
                    }
                }
                // The outer continuation is resumed only after cleanup, so the caller never
                // receives a result while the response is still open.
                continuation.resume(fetchResult)
            }
            continuation.invokeOnCancellation {
                if (null != it) {
                    JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                }
            }
        }
    }



    /**
     * Stores the given timestamp in the given store.
     */
    suspend fun saveTimestamp(
        store: TimestampStore?,
        timestamp: Long
    ) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    try {
                        // A null store is skipped by the safe call. The continuation is resumed in
                        // every case, including after a logged failure, so the caller cannot tell
                        // whether anything was saved.
                        store?.saveTimestamp(timestamp)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                    }
                    continuation.resume(Unit)
                }

                // The handler logs only a non-null cause. The launched job is cancelled with the
                // coroutineScope.
                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Saves the given reading list to the cache.
     */
    suspend fun saveReadingList(
        readingListWithOffset: ReadingListWithOffset?
    ) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    try {
                        val state = cacheLookup
                        // Only a CacheHit provides the Json instance used for serialization
                        if (state !is CacheHit) {
                            // The throw is caught by the outer catch, so nothing is written and
                            // the call still returns normally.
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val json = state.json
                        // A null list, a non-CacheHit lookup or an encoding failure all leave the
                        // stored reading list untouched. Only a successfully encoded list reaches
                        // saveReadingList as a new ReadingListPageEntry.
                        var encoded: String? = null
                        if (readingListWithOffset != null) {
                            try {
                                encoded = json.encodeToString(readingListWithOffset)
                            } catch (e: Exception) {
                                JPLog.logCrash(crashlytics, tag, e, "")
                            }
                        }
                        if (encoded != null) {
                            try {
                                // A DAO failure is caught and logged here. It never escapes to the
                                // caller.
                                database.readingListDao().saveReadingList(ReadingListPageEntry(encoded))
                            } catch (e: Exception) {
                                JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                            }
                        }
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace(), "")
                    }
                    continuation.resume(Unit)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Gets all pages for the given urls from the cache.
     */
    suspend fun loadPages(urls: Set<String>): FetchResult<List<ServicePageRecord>> {
        return coroutineScope {
            suspendCancellableCoroutine<FetchResult<List<ServicePageRecord>>> { continuation ->
                launch(Dispatchers.IO) {
                    val result = try {
                        // The result is CACHE with whatever rows the DAO returns for the urls. A
                        // DAO failure gives GENERAL_ERROR with the exception and no data.
                        val pages = database.servicePageDao().getPages(urls)
                        FetchResult(FetchStatus.CACHE, data = pages)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        FetchResult(FetchStatus.GENERAL_ERROR, data = null, error = e)
                    }
                    continuation.resume(result)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Saves a page to the database, overwriting the old page.
     */
    suspend fun saveServicePage(
        servicePage: ServicePage?,
        url: String
    ) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    try {
                        val state = cacheLookup
                        // Only a CacheHit provides the Json instance used for serialization
                        if (state !is CacheHit) {
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val json = state.json
                        var encoded: String? = null
                        if (servicePage != null) {
                            try {
                                encoded = json.encodeToString(servicePage)
                            } catch (e: Exception) {
                                JPLog.logCrash(crashlytics, tag, e, "")
                            }
                        }
                        // The page is stored under the given url. A null page, a non-CacheHit
                        // lookup or an encoding failure writes nothing. A DAO failure here is
                        // caught by the outer catch and only logged.
                        if (encoded != null) {
                            database.servicePageDao().insertOrReplacePage(ServicePageRecord(url, encoded))
                        }
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                    }
                    continuation.resume(Unit)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Removes the pages for the given urls from the cache.
     */
    suspend fun removePages(
        urls: Set<String>
    ): FetchResult<Int> {
        return coroutineScope {
            suspendCancellableCoroutine<FetchResult<Int>> { continuation ->
                launch(Dispatchers.IO) {
                    val result = try {
                        // data is the count the DAO reports, with CACHE status. On failure data is
                        // null and the status is GENERAL_ERROR.
                        val removedCount = database.servicePageDao().removePages(urls)
                        FetchResult(FetchStatus.CACHE, data = removedCount)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        FetchResult(FetchStatus.GENERAL_ERROR, data = null, error = e)
                    }
                    continuation.resume(result)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }


    /**
     * Returns the reading-list state after the attempt, with loader choosing the route as in
     * performSave. A cancelled caller only gets its cause logged through reportError.
     */
    suspend fun saveEntry(loader: ArticleLoader, body: RequestBody, id: Int): AccessState {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val result = performSave(loader, body, id)
                    continuation.resume(result)
                }
                continuation.invokeOnCancellation { cause ->
                    reportError(cause)
                }
            }
        }
    }

    private suspend fun performSave(loader: ArticleLoader, body: RequestBody, id: Int): AccessState {
        return when (loader) {
            ArticleLoader.OFFLINE -> {
                // OFFLINE sends nothing and ignores body; it only reports the locally recorded
                // membership. If exists returns true, the result is IS_IN_READING_LIST. If it
                // returns false, the result is IS_NOT_IN_READING_LIST. A null from the lookup
                // becomes FAILED.
                val isInReadingList = readingListItemExists(database, id.toString())
                accessStateOf(isInReadingList)
            }
            ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                // Each branch re-enters saveEntry rather than performSave, so every attempt runs
                // in its own IO job with its own cancellation handler.
                val offlineResult = saveEntry(ArticleLoader.OFFLINE, body, id)
                // Retry with the default loader when the offline attempt failed
                if (offlineResult == AccessState.FAILED) {
                    saveEntry(ArticleLoader.ONLINE, body, id)
                } else {
                    offlineResult
                }
            }
            // Both send the PUT. INITIAL behaves exactly like ONLINE here.
            ArticleLoader.ONLINE, ArticleLoader.INITIAL -> onlineSave(body, id)
            ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                val onlineResult = saveEntry(ArticleLoader.ONLINE, body, id)
                // From onlineSave, a network failure arrives as FAILED, so that also leads to the
                // local lookup. UNAUTHORIZED and both membership states are returned as they are.
                // Example: a timeout gives FAILED online, and a stored row then gives
                // IS_IN_READING_LIST.
                if (onlineResult == AccessState.MISSING_INTERNET_CONNECTION || onlineResult == AccessState.FAILED) {
                    saveEntry(ArticleLoader.OFFLINE, body, id)
                } else {
                    onlineResult
                }
            }
        }
    }

    private suspend fun onlineSave(body: RequestBody, id: Int): AccessState {
        // Builds PUT readingListEntry/<id> with the siteName parameter. It is sent through
        // executeRequest with useCache false, so it always reaches the network and carries the ID
        // token.
        val httpUrl = HttpUrl.Builder()
            .scheme("https")
            .host(bffHostProvider.host)
            .addPathSegments("readingListEntry/$id")
            .addQueryParameter("siteName", "medwatch")
            .build()
        val request = RequestSpec(HttpMethod.PUT, body)
        val result = executeRequest(httpUrl, Request.Builder(), request, false)

        // No data (no token, no connection or a timeout) gives FAILED. With data present, only the
        // HTTP code and the body decide the state.
        return result.data
            ?.let { httpResponse ->
                when (httpResponse.code) {
                    HttpURLConnection.HTTP_OK -> {
                        // Kotlin's String.toBoolean is true only for the text true in any letter
                        // case. So a body of true or TRUE means in the list, while any other text,
                        // such as 1 or ok, counts as false and marks the article as not in the
                        // list. Only a missing body gives FAILED.
                        when (httpResponse.body?.toBoolean()) {
                            true -> {
                                // The local record is updated before the state is returned.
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

                    // 401 maps to UNAUTHORIZED. Every other code, 204 or 500 for example, gives
                    // FAILED.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> AccessState.UNAUTHORIZED
                    else -> AccessState.FAILED
                }
            }
            ?: AccessState.FAILED
    }

    /**
     * Returns the articles found for the ids, keyed by id, with loader choosing the source. The
     * fallback branches recurse through fetchEntries itself, so each attempt runs in its own IO
     * job.
     */
    suspend fun fetchEntries(
        ids: Set<String>,
        loader: ArticleLoader
    ): FetchResult<Map<String, Article>> {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    // Each id goes through extractAnyIdOrFallback. Null results are dropped and
                    // duplicates collapse in the set. With no valid ids, ONLINE returns IGNORED
                    // with no data, because fetchArticleMap sends nothing for an empty set.
                    val validIds = ids.mapNotNull { extractAnyIdOrFallback(it, true) }.toSet()

                    // ONLINE and INITIAL fall through to the else branch and go straight to the
                    // network through launchLoad.
                    val result = when (loader) {
                        ArticleLoader.OFFLINE -> awaitArticles(validIds)

                        ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                            val (status, articles, error) = fetchEntries(validIds, ArticleLoader.OFFLINE)
                            // An id counts as loaded only if the offline map holds a non-null
                            // article under it.
                            val (loaded, nonLoaded) = validIds.partition { id ->
                                articles?.get(id) != null
                            }

                            if (nonLoaded.isEmpty()) {
                                FetchResult(status, articles, error)
                            } else {
                                // Load the articles missing from the offline result
                                val (subStatus, subArticles, subError) = launchLoad(nonLoaded.toSet())
                                // Example: for ids a, b and c with only a stored, b and c are
                                // fetched online, the status stays the offline one, and the data
                                // merges both maps. If nothing came from the store, the online
                                // status is used instead. The error is always the online one.
                                FetchResult(
                                    status = if (loaded.isEmpty()) subStatus else status,
                                    data = MapMerger.merge(articles, subArticles),
                                    error = subError
                                )
                            }
                        }

                        ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                            val (status, articles, error) = fetchEntries(validIds, ArticleLoader.ONLINE)
                            // Ids missing from the online map are looked up in the local store.
                            // Example: if online returns a and b out of a, b and c, then only c is
                            // read from the cache.
                            val (_, nonLoaded) = validIds.partition { id ->
                                articles?.get(id) != null
                            }

                            if (nonLoaded.isEmpty()) {
                                FetchResult(status, articles, error)
                            } else {
                                // Fall back to stored articles for the ones missing online
                                val subResult = awaitArticles(nonLoaded.toSet())
                                val merged = MapMerger.merge(articles, subResult.data)
                                // The status stays OK if the online call succeeded. Otherwise the
                                // cache status replaces it: NO_NET online with c found locally
                                // gives CACHE. The error kept is the online one.
                                FetchResult(
                                    status = if (status != FetchStatus.OK) subResult.status else status,
                                    data = merged,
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
     * null, from a missing database or a failed lookup, becomes FAILED.
     */
    private fun accessStateOf(value: Boolean?): AccessState =
        when (value) {
            true -> AccessState.IS_IN_READING_LIST
            false -> AccessState.IS_NOT_IN_READING_LIST
            null -> AccessState.FAILED
        }

    /**
     * Cancellation handler for saveEntry and fetchEntries. A null cause is skipped.
     */
    private fun reportError(e: Throwable?) {
        e?.also { error ->
            JPLog.logCrash(
                crashlytics,
                tag,
                error.fillInStackTrace()
            )
        }
    }

    /**
     * Thin indirection: loadArticles runs fetchArticleMap in an IO job and suspends until it
     * finishes.
     */
    private suspend fun launchLoad(articleIds: Set<String>): FetchResult<Map<String, Article>> = loadArticles(articleIds)

    private suspend fun loadArticles(articleIds: Set<String>): FetchResult<Map<String, Article>> {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    cancellableContinuation.resumeWith(Result.success(fetchArticleMap(articleIds)))
                }
                cancellableContinuation.invokeOnCancellation(::logRequestFailure)
            }
        }
    }

    /**
     * Wraps launchLoad in one more IO job and continuation. loader plays no part in the request.
     */
    private suspend fun loadArticleEntries(
        articleIds: Set<String>,
        loader: ArticleLoader,
    ): FetchResult<Map<String, Article>> {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    cancellableContinuation.resumeWith(Result.success(launchLoad(articleIds)))
                }
                cancellableContinuation.invokeOnCancellation(::logRequestFailure)
            }
        }
    }

    private suspend fun fetchArticleMap(articleIds: Set<String>): FetchResult<Map<String, Article>> {
        // No ids means no request is sent; the result is IGNORED with no data.
        if (articleIds.isEmpty()) {
            return FetchResult(FetchStatus.IGNORED, null)
        }

        // Any failure while reading stored versions is swallowed. The request then goes out
        // without version headers.
        val cachedVersions =
            try {
                fetchCachedVersions(articleIds).data
            } catch (e: Exception) {
                null
            }
        val cachedMap =
            cachedVersions?.mapValues { (_, version: ArticleIdValue) -> version.value() }

        val urlBuilder =
            HttpUrl.Builder()
                .scheme("https")
                .host(bffHostProvider.host)
                .addPathSegments("capi/articleMap")

        val requestBuilder = Request.Builder()
        // Each id becomes one articleId query parameter. An id with a stored version also gets a
        // header named after the id, with that version as its value. Example: ids 7 and 9 with
        // only 7 stored at version v3 give ?articleId=7&articleId=9 and the header 7: v3.
        articleIds.forEach { id ->
            urlBuilder.addQueryParameter("articleId", id)
            val cachedValue = cachedMap?.get(id)
            if (cachedValue != null) {
                requestBuilder.addHeader(id, cachedValue)
            }
        }

        // useCache true leaves OkHttp's cache control as built. fetchArticle decodes the body as a
        // map of article id to Article.
        return fetchArticle<Map<String, Article>>(
            urlBuilder.addQueryParameter("siteName", "medwatch").build(),
            requestBuilder,
            RequestSpec(HttpMethod.GET, null),
            useCache = true,
        )
    }

    /**
     * Runs the membership lookup on IO and logs only cancellation causes.
     */
    private suspend fun readingListItemExists(
        database: JPRoomDatabase?,
        articleId: String,
    ): Boolean? {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    cancellableContinuation.resumeWith(Result.success(lookupReadingListItem(database, articleId)))
                }
                cancellableContinuation.invokeOnCancellation(::logCacheLookupFailure)
            }
        }
    }

    private fun lookupReadingListItem(
        database: JPRoomDatabase?,
        articleId: String,
    ): Boolean? {
        return try {
            // A null database gives null, which accessStateOf turns into FAILED. A DAO exception
            // is logged and also gives null.
            database?.readingListItemDao()?.exists(articleId)
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace(), "")
            null
        }
    }

    /**
     * Sends the request through executeRequest and decodes the body into T with the CacheHit's
     * Json. Because T is reified, decodeFromString picks the serializer for the type named at each
     * call site.
     */
    private suspend inline fun <reified T> fetchArticle(
        url: HttpUrl,
        builder: Request.Builder,
        spec: RequestSpec,
        useCache: Boolean,
    ): FetchResult<T> {
        return coroutineScope {
            suspendCancellableCoroutine { cancellableContinuation ->
                launch(Dispatchers.IO) {
                    val requestResult = executeRequest(url, builder, spec, useCache)
                    val result =
                        if (requestResult.status != FetchStatus.OK) {
                            FetchResult(requestResult.status, null, requestResult.error)
                        } else {
                            try {
                                // The time is taken once, before decoding, so every object from
                                // one response gets the same save time.
                                val nowMillis = System.currentTimeMillis()
                                val decoder = cacheLookup
                                val body = requestResult.data
                                val jsonString = body?.body
                                // Only JSON converters can decode the response body
                                if (decoder !is CacheHit) {
                                    throw IllegalArgumentException().fillInStackTrace()
                                }
                                val json = decoder.json
                                val article: T? =
                                    if (jsonString.isNullOrBlank()) {
                                        null
                                    } else {
                                        try {
                                            json.decodeFromString<T>(jsonString)
                                        } catch (cause: Exception) {
                                            crashlytics?.setCustomKey("url", url.toString())
                                            JPLog.logCrash(crashlytics, tag, cause, "")
                                            null
                                        }
                                    }

                                // A single object that implements WhenSavedFromBFFInterface is
                                // stamped directly. For a map, such as the articleMap response,
                                // each value that implements it is stamped. Any other type is left
                                // as it is.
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
                                // Reached when the lookup is not a CacheHit or when stamping
                                // throws. The result is GENERAL_ERROR with the exception.
                                crashlytics?.also { c -> c.setCustomKey("url", url.toString()) }
                                JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                                FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                            }
                        }
                    cancellableContinuation.resumeWith(Result.success(result))
                }
                cancellableContinuation.invokeOnCancellation(::logArticleFetchFailure)
            }
        }
    }

    /**
     * Cancellation handlers passed as function references. All three log a non-null cause in the
     * same way and differ only in name.
     */
    private fun logRequestFailure(throwable: Throwable?) {
        throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
    }

    private fun logCacheLookupFailure(throwable: Throwable?) {
        throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
    }

    private fun logArticleFetchFailure(throwable: Throwable?) {
        throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
    }

    /**
     * Returns the article template from the backend or the local store, as source says. The
     * fallback modes recurse with ONLINE or OFFLINE and keep the first result whose data is
     * non-null.
     */
    suspend fun getArticleTemplate(source: ArticleLoader): FetchResult<ArticleTemplate> = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(TAG, "getArticleTemplate($source) initialising.")
                val result = when (source) {
                    ArticleLoader.INITIAL, ArticleLoader.ONLINE -> {
                        // The online path uses the Gson-based fetch, not the Json from CacheHit.
                        // useCache false forces the network. saveTemplate stores any non-null
                        // template, and a failed save is only logged.
                        fetch<ArticleTemplate>(
                            HttpUrl.Builder().scheme("https").host(bffHostProvider.host)
                                .addPathSegments("capi/articleTemplate")
                                .addQueryParameter("siteName", "medwatch").build(),
                            Request.Builder(),
                            useCache = false,
                            callback = { saveTemplate(it) }
                        )
                    }

                    ArticleLoader.OFFLINE -> {
                        loadArticleTemplate(database)
                    }

                    ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                        // takeIf keeps the online result only if it has data. Otherwise the
                        // offline result is returned, even when it is empty too. Example: with the
                        // server down and a template stored, the result is CACHE with the stored
                        // template.
                        getArticleTemplate(ArticleLoader.ONLINE)
                            .takeIf { it.data != null }
                            ?: getArticleTemplate(ArticleLoader.OFFLINE)
                    }

                    ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                        // The mirror of the case above: the stored template comes first, and the
                        // backend is tried only when nothing usable is stored.
                        getArticleTemplate(ArticleLoader.OFFLINE)
                            .takeIf { it.data != null }
                            ?: getArticleTemplate(ArticleLoader.ONLINE)
                    }
                }
                // Logs the status and whether data is null, under TAG rather than tag.
                JPLog.logDebug(
                    TAG,
                    "getArticleTemplate($source) syncResult: ${result.status}, result isNull: ${result.data == null}."
                )
                cont.resume(result)
            }
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logCrash(
                        crashlytics,
                        tag,
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }

    // Passes fetched data to [callback]; when the fetch yields no data, [fetcher] supplies the result instead.
    private suspend inline fun <reified T : Any> fetch(
        url: HttpUrl,
        builder: Request.Builder,
        useCache: Boolean = false,
        spec: RequestSpec = RequestSpec(HttpMethod.GET, null),
        noinline callback: suspend (T) -> Unit = {},
        noinline fetcher: suspend () -> FetchResult<T>? = { null }
    ): FetchResult<T> = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                // With four arguments this resolves to the other fetch overload, because Kotlin
                // prefers a candidate that uses no default values. That overload makes the HTTP
                // call and decodes the body with Gson.
                var output = fetch<T>(url, builder, useCache, spec)
                val data = output.data
                // Only non-null data reaches callback. A failing callback is logged and does not
                // change the result.
                if (data != null) {
                    try {
                        callback(data)
                    } catch (e: Exception) {
                        crashlytics?.setCustomKey("url", url.toString())
                        JPLog.logCrash(
                            crashlytics,
                            tag,
                            e.fillInStackTrace()
                        )
                    }
                } else {
                    output = try {
                        // fetcher runs only when there is no data. A null return keeps the
                        // original result, and an exception turns it into GENERAL_ERROR.
                        fetcher() ?: output
                    } catch (e: Exception) {
                        crashlytics?.setCustomKey("url", url.toString())
                        JPLog.logCrash(
                            crashlytics,
                            tag,
                            e.fillInStackTrace()
                        )
                        FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                    }
                }
                cont.resume(output)
            }
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logCrash(
                        crashlytics,
                        tag,
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }

    private suspend inline fun <reified T : Any> fetch(
        url: HttpUrl,
        builder: Request.Builder,
        useCache: Boolean = false,
        spec: RequestSpec = RequestSpec(HttpMethod.GET, null)
    ): FetchResult<T> = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                // The HTTP code is not checked: any response with a body is decoded by Gson into
                // T::class.java. A null body makes the !! throw. That, like any network or parsing
                // failure, becomes GENERAL_ERROR with the URL logged.
                val result = try {
                    val request = builder
                        .method(spec.method.name, spec.body)
                        .url(url)
                        .apply {
                            // Without useCache, the request bypasses OkHttp's cache.
                            if (!useCache) {
                                cacheControl(CacheControl.FORCE_NETWORK)
                            }
                        }
                        .build()
                    val body = HttpClientHolder.okHttpClient().newCall(request).execute().body!!.string()
                    // Gson decodes by the runtime class, so the generic type arguments of T are
                    // not used. An empty body gives null data. The status is whatever FetchResult
                    // uses when only data is given.
                    FetchResult(data = Gson().fromJson(body, T::class.java))
                } catch (e: Exception) {
                    crashlytics?.setCustomKey("url", url.toString())
                    JPLog.logCrash(
                        crashlytics,
                        tag,
                        e.fillInStackTrace()
                    )
                    FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                }
                cont.resume(result)
            }
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logCrash(
                        crashlytics,
                        tag,
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }


    /**
     * Sends DELETE readingListEntry/<id> with the body and maps the reply to a state. The work
     * runs in a new CoroutineScope on IO rather than as a child of the caller. Cancelling the
     * caller therefore only logs the cause and does not stop the launched request.
     */
    suspend fun deleteReadingListEntry(entryId: Int, body: RequestBody): AccessState = suspendCancellableCoroutine { continuation ->
        CoroutineScope(Dispatchers.IO).launch {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(bffHostProvider.host)
                .addPathSegments("readingListEntry/" + entryId)
                .addQueryParameter("siteName", "medwatch")
                .build()
            val builder = Request.Builder()
            val request =
                RequestSpec(method = HttpMethod.DELETE, body = body)

            val result = executeRequest(url, builder, request, useCache = false)

            // Only 204 No Content counts as removed, and the local record is then cleared before
            // resuming. 401 gives UNAUTHORIZED. A 200, any other code, or no data at all gives
            // FAILED.
            val outcome = when (result.data?.code) {
                HttpURLConnection.HTTP_NO_CONTENT -> AccessState.REMOVED.also { updateCache(entryId.toString(), false) }
                HttpURLConnection.HTTP_UNAUTHORIZED -> AccessState.UNAUTHORIZED
                else -> AccessState.FAILED
            }

            continuation.resume(outcome)
        }
        continuation.invokeOnCancellation {
            it?.let {
                JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
            }
        }
    }

    /**
     * Reads the single stored template row and decodes it with the CacheHit's Json. The status is
     * CACHE unless a DAO or lookup failure makes it GENERAL_ERROR.
     */
    suspend fun loadArticleTemplate(database: JPRoomDatabase): FetchResult<ArticleTemplate> {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val result = try {
                        val entry = database.articleTemplateDao().get()
                        // No row gives CACHE with null data without consulting the lookup. A
                        // non-CacheHit lookup therefore fails only when a row exists.
                        val template = if (entry != null) {
                            val lookup = cacheLookup
                            // Only a cache hit carries a decoder
                            if (lookup !is CacheHit) {
                                throw IllegalArgumentException().fillInStackTrace()
                            }
                            val decoder = lookup.json
                            val json = entry.json
                            // A blank stored string, or one that fails to decode, also gives CACHE
                            // with null data. Decoding failures are logged.
                            if (!json.isNullOrBlank()) {
                                try {
                                    decoder.decodeFromString<ArticleTemplate>(json)
                                } catch (e: Exception) {
                                    JPLog.logCrash(crashlytics, tag, e, "")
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
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        FetchResult(FetchStatus.GENERAL_ERROR, error = e)
                    }

                    continuation.resume(result)
                }

                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Sends the prepared request and decodes the body as SearchResults with the CacheHit's Json.
     * Non-OK statuses pass through with their error. A blank or undecodable body gives OK with
     * null data. A non-CacheHit lookup gives GENERAL_ERROR.
     */
    suspend fun fetchSearchResults(requestUrl: HttpUrl, builder: Request.Builder, request: RequestSpec, useCache: Boolean = false): FetchResult<SearchResults> {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val fetchResult = executeRequest(requestUrl, builder, request, useCache)

                    if (fetchResult.status != FetchStatus.OK) {
                        continuation.resume(FetchResult(fetchResult.status, error = fetchResult.error))
                        return@launch
                    }
                    try {
                        // Taken before decoding and stamped onto the result if it implements
                        // WhenSavedFromBFFInterface.
                        val timeInbound = System.currentTimeMillis()
                        val lookup = cacheLookup
                        val jsonResult = fetchResult.data?.body
                        // Only a cache hit carries a decoder
                        if (lookup !is CacheHit) {
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val decoder = lookup.json
                        val searchResults: Any? = if (!jsonResult.isNullOrBlank()) {
                            try {
                                decoder.decodeFromString<SearchResults>(jsonResult)
                            } catch (jse: Exception) {
                                crashlytics?.setCustomKey("url", requestUrl.toString())
                                JPLog.logCrash(crashlytics, tag, jse, "")
                                null
                            }
                        } else {
                            null
                        }

                        when (searchResults) {
                            is WhenSavedFromBFFInterface -> {
                                searchResults.whenSavedFromBFF = timeInbound
                            }

                            is Map<*, *> -> {
                                searchResults.values.forEach {
                                    if (it is WhenSavedFromBFFInterface) {
                                        it.whenSavedFromBFF = timeInbound
                                    }
                                }
                            }

                            else -> {}
                        }
                        continuation.resume(FetchResult(FetchStatus.OK, searchResults as SearchResults?))

                    } catch (e: Exception) {
                        // The URL is attached before logging. The caller gets GENERAL_ERROR with
                        // the exception.
                        crashlytics?.setCustomKey("url", requestUrl.toString())
                        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        continuation.resume(FetchResult(FetchStatus.GENERAL_ERROR, error = e))
                    }
                }

                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logCrash(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Reading this property logs the receiver, if it is non-null, and returns it unchanged. It is
     * read only for that side effect.
     */
    private val Throwable?.logFailure: Throwable?
        get() = this?.also { JPLog.logCrash(crashlytics, tag, it) }

    /**
     * Builds the search URL on the search host and checks it before anything is sent. launch has
     * no dispatcher here, so the setup runs in the context inherited from the caller, and
     * awaitRequest moves the request itself to IO.
     */
    suspend fun search(query: String, isEncodedQuery: Boolean): FetchResult<SearchResults> = coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch {
                    val urlBuilder = HttpUrl.Builder()
                            .scheme("https")
                            .host(bffHostProvider.searchHost)
                            .addPathSegment("search")
                    // Example: the string /?query=abc&rows=10 becomes the raw query
                    // query=abc&rows=10, so its own paging values are kept.
                    if (isEncodedQuery) {
                        // The query arrives as an already encoded "/?..." string
                        urlBuilder.encodedQuery(query.removePrefix("/?"))
                    } else {
                        // A plain query gets offset 0 and 30 rows. The set calls replace any
                        // earlier value under those names.
                        urlBuilder.addQueryParameter("query", query)
                        urlBuilder.setQueryParameter("offset", "0")
                        urlBuilder.setQueryParameter("rows", "30")
                    }
                    // siteName is appended in both modes, after any parameters that came with an
                    // encoded query.
                    val url = urlBuilder
                            .addQueryParameter("siteName", "medwatch")
                            .build()
                    // The request goes out only if the final URL has a non-blank query parameter.
                    // Example: the encoded string /?q=x has no query parameter, and a plain query
                    // of spaces is blank. Both return GENERAL_ERROR with an IllegalStateException
                    // and send nothing.
                    val queryParameter = url.queryParameter("query")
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
                                // onResponse does nothing and onError returns null, so the result
                                // of fetchSearchResults comes back unchanged.
                                awaitRequest(
                                        url = url,
                                        builder = Request.Builder(),
                                        requestSpec = RequestSpec(method = HttpMethod.GET, body = null),
                                        useCache = false,
                                        onResponse = { },
                                        onError = { null }
                                )
                            }
                        } catch (exception: Exception) {
                            // Failures from awaitRequest are logged with the URL and become
                            // GENERAL_ERROR.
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
                    }
                    cont.resume(result)
                }
                // Logs the cause when this coroutine is cancelled
                cont.invokeOnCancellation { th -> th?.fillInStackTrace().logFailure }
            }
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
            useCache: Boolean = false,
            noinline onResponse: suspend (SearchResults) -> Unit,
            noinline onError: suspend () -> FetchResult<SearchResults>?
    ): FetchResult<SearchResults> =
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.IO) {
                    // sendRequest resumes cont itself. Nothing else in this function resumes it.
                    sendRequest(
                            url = url,
                            builder = builder,
                            requestSpec = requestSpec,
                            useCache = useCache,
                            onResponse = onResponse,
                            onError = onError,
                            cont = cont
                    )
                }
                // Logs the cause when this coroutine is cancelled
                cont.invokeOnCancellation { th -> th?.fillInStackTrace().logFailure }
            }

    /**
     * Runs fetchSearchResults, then hands the data to onResponse or, when data is null, asks
     * onError for a result. The continuation it is given is resumed exactly once, at the end.
     */
    private suspend inline fun CoroutineScope.sendRequest(
            url: HttpUrl,
            builder: Request.Builder,
            requestSpec: RequestSpec,
            useCache: Boolean,
            crossinline onResponse: suspend (SearchResults) -> Unit,
            crossinline onError: suspend () -> FetchResult<SearchResults>?,
            cont: CancellableContinuation<FetchResult<SearchResults>>
    ) {
        val response = coroutineScope {
            fetchSearchResults(
                    requestUrl = url,
                    builder = builder,
                    request = requestSpec,
                    useCache = useCache
            )
        }
        val data = response.data
        val result = if (data == null) {
            // An exception from onError replaces the result with GENERAL_ERROR. An exception from
            // onResponse, below, is logged and the fetched result is still returned.
            try {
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
                onResponse(data)
            } catch (exception: Exception) {
                crashlytics?.setCustomKey("url", url.toString())
                exception.fillInStackTrace().logFailure
            }
            response
        }
        cont.resume(result)
    }

    /**
     * Reads the stored article rows for the ids and decodes each row's json into an Article, keyed
     * by the map key. A row with null, blank or undecodable json is left out, so the map can be
     * smaller than the id set. Example: row a valid and row b blank give CACHE with only a. If the
     * row read itself failed, its status and error come back with no data.
     */
    private suspend inline fun awaitArticles(articleIds: Set<String>): FetchResult<Map<String, Article>> = coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch {
                    // launch has no dispatcher, so the DAO read in articles runs in the context
                    // inherited from the caller.
                    val response = articles(articleIds)
                    val result = response.data
                            ?.mapNotNull { (k, v) ->
                                try {
                                    val serializer = cacheLookup
                                    val content = v.json
                                    // Any serializer other than CacheHit throws here for
                                    // every entry. Each entry is then dropped at the outer catch,
                                    // so the call yields an empty map with CACHE status.
                                    if (serializer !is CacheHit) {
                                        throw IllegalArgumentException().fillInStackTrace()
                                    }
                                    val format = serializer.json
                                    val article: Article? = if (content?.takeUnless { it.isBlank() } != null) {
                                        try {
                                            format.decodeFromString<Article>(content)
                                        } catch (exception: Exception) {
                                            JPLog.logCrash(crashlytics, tag, exception, "")
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                    article?.let { k to it }
                                } catch (cause: Exception) {
                                    JPLog.logCrash(crashlytics, tag, cause.fillInStackTrace(), "")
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

    /**
     * TAG marks the sync debug traces written by getMenu and getArticleTemplate.
     */
    private companion object {
        const val TAG = "SYNC_DEBUG_LOG"
    }
    /**
     * The crash reporter shared by every log call in this class, and by the nested classes through
     * their repository reference.
     */
    val crashlytics: FirebaseCrashlytics? = FirebaseCrashlytics.getInstance()

    /**
     * Returns the menu from the backend or the local store as loader says, with the same fallback
     * order as getArticleTemplate. The fallbacks recurse into getMenu, so each attempt runs in its
     * own IO job.
     */
    suspend fun getMenu(loader: ArticleLoader): FetchResult<Menu> = coroutineScope {
        suspendCancellableCoroutine { menuContinuation: CancellableContinuation<FetchResult<Menu>> ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(TAG, "getMenu($loader) initialising.")

                val result = when (loader) {
                    ArticleLoader.ONLINE,
                    ArticleLoader.INITIAL -> getMenuOnline()
                    ArticleLoader.ONLINE_WITH_FALLBACK,
                    ArticleLoader.AUTOMATIC -> getMenu(ArticleLoader.ONLINE).let { onlineResult ->
                        if (onlineResult.data != null) { // We got valid menu JSON from the server
                            onlineResult  // We can use the online result
                        } else {
                            // We didn't get valid JSON from the server, so try the offline DB
                            getMenu(ArticleLoader.OFFLINE)
                        }
                    }
                    // The local read goes through MenuLoadContinuation in the current scope.
                    ArticleLoader.OFFLINE -> getMenuOfflineFromDb(database)
                    ArticleLoader.OFFLINE_WITH_FALLBACK -> getMenu(ArticleLoader.OFFLINE).let { offlineResult ->
                        if (offlineResult.data != null) { // We found a valid menu in the DB
                            offlineResult  // We can use the offline result
                        } else {
                            // There is no menu in the DB, so try the server
                            getMenu(ArticleLoader.ONLINE)
                        }
                    }
                }

                JPLog.logDebug(TAG, "getMenu($loader) syncResult: ${result.status}, result isNull: ${result.data == null}.")
                menuContinuation.resume(result)
            }
            // LogError implements the function type, so one instance serves directly as the
            // cancellation handler.
            menuContinuation.invokeOnCancellation(LogError(this@ReadingListRepository))
        }
    }

    /**
     * Get the menu from an online capi menu endpoint. A fetched menu is passed on to storeMenu.
     */
    private suspend fun getMenuOnline(): FetchResult<Menu> {
        // The capi/menu path on the backend host, with the siteName parameter.
        val urlBuilder = HttpUrl.Builder().scheme("https").host(bffHostProvider.host).addPathSegments("capi/menu")
            .addQueryParameter("siteName", "medwatch")
        val url = urlBuilder.build()
        val onSuccess: suspend (Menu) -> Unit = { menu -> storeMenu(menu) }
        // This always returns null, so a failed fetch result is returned exactly as it came.
        val onFailure: suspend () -> FetchResult<Menu>? = { null }
        val requestBuilder = Request.Builder()
        val requestSpec = RequestSpec(HttpMethod.GET, null)

        return coroutineScope {
            suspendCancellableCoroutine { continuation: CancellableContinuation<FetchResult<Menu>> ->
                launch(Dispatchers.IO) {
                    // Suspends until the fetched and decoded menu resumes the inner continuation.
                    var fetchResult = coroutineScope {
                        suspendCancellableCoroutine { fetchContinuation: CancellableContinuation<FetchResult<Menu>> ->
                            launch(Dispatchers.IO) {
                                // fetchMenu receives this repository, the URL, builder, spec and
                                // false. Its result resumes the inner continuation.
                                fetchContinuation.resume(fetchMenu(this@ReadingListRepository, url, requestBuilder, requestSpec, false))
                            }
                            fetchContinuation.invokeOnCancellation(LogError(this@ReadingListRepository))
                        }
                    }
                    val data = fetchResult.data
                    if (data == null) {
                        try {
                            // A non-null fallback result replaces the empty one
                            onFailure()?.let { fetchResult = it }
                        } catch (e: Exception) {
                            crashlytics?.setCustomKey("url", url.toString())
                            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                            fetchResult = FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                        }
                    } else {
                        try {
                            // A storeMenu failure is logged and does not change the result that is
                            // returned.
                            onSuccess(data)
                        } catch (e: Exception) {
                            crashlytics?.setCustomKey("url", url.toString())
                            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        }
                    }
                    continuation.resume(fetchResult)
                }
                continuation.invokeOnCancellation(LogError(this@ReadingListRepository))
            }
        }
    }

    // Logs the cause, if any, when a continuation is cancelled.
    private class LogError(private val repository: ReadingListRepository) : (Throwable?) -> Unit {
        /**
         * Reads crashlytics and tag from the repository at the moment of cancellation. A null
         * cause is skipped.
         */
        override fun invoke(cause: Throwable?) {
            cause?.let {
                JPLog.logCrash(repository.crashlytics, repository.tag, it.fillInStackTrace())
            }
        }
    }


    /**
     * Reads the stored menu in an IO job launched in the caller's scope. MenuCacheReader resumes
     * the continuation with the outcome.
     */
    class MenuLoadContinuation(private val db: JPRoomDatabase, private val repository: ReadingListRepository) {

        class MenuLoadErrorHandler(private val repository: ReadingListRepository) {
            /**
             * Logs like LogError, exposed as a method reference for invokeOnCancellation.
             */
            fun logFailure(cause: Throwable?) {
                cause?.let {
                    JPLog.logCrash(repository.crashlytics, repository.tag, cause.fillInStackTrace())
                }
            }
        }

        /**
         * launch uses the scope passed in, not a new one, so the caller's coroutineScope waits for
         * the read to finish.
         */
        suspend operator fun invoke(scope: CoroutineScope): FetchResult<Menu> = suspendCancellableCoroutine { continuation ->
            scope.launch(Dispatchers.IO) { MenuCacheReader(db, repository, continuation).invoke() }
            continuation.invokeOnCancellation(MenuLoadErrorHandler(repository)::logFailure)
        }

        class MenuCacheReader(
            private val db: JPRoomDatabase,
            private val repository: ReadingListRepository,
            private val continuation: CancellableContinuation<FetchResult<Menu>>
        ) {
            /**
             * Performs the blocking DAO read on whatever thread calls it; MenuLoadContinuation
             * calls it from an IO job.
             */
            operator fun invoke() {
                val result = try {
                    val menuEntry: MenuCacheEntry? = db.menuDao().get()
                    val menu: Menu? = menuEntry?.let {
                        val cacheStatus: SerializationInterface =
                            repository.cacheLookup
                        val json = menuEntry.json
                        val logTag = repository.tag
                        val crashlytics =
                            repository.crashlytics
                        // The lookup must be a CacheHit. Any other result throws here, and the
                        // outer catch turns that into GENERAL_ERROR. This check only runs when a
                        // MenuCacheEntry exists. With no record the result is CACHE with a null menu.
                        val (decoder) = cacheStatus as? CacheHit ?: throw IllegalArgumentException().fillInStackTrace()
                        // A null or blank json string gives a null menu. A decoding failure is
                        // logged and also gives a null menu.
                        json?.let {
                            if (it.isNotBlank()) {
                                try {
                                    decoder.decodeFromString(Menu.serializer(), json)
                                } catch (e: Exception) {
                                    JPLog.logCrash(crashlytics, logTag, e, "")
                                    null
                                }
                            } else {
                                null
                            }
                        }
                    }

                    // The status is CACHE both for a found menu and for none. Only a thrown error
                    // gives GENERAL_ERROR.
                    FetchResult(FetchStatus.CACHE, menu)

                } catch (e: Exception) {
                    JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                    FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, error = e)
                }
                continuation.resume(result)
            }

        }

    }

    /**
     * Runs getMenu with the given loader and drops its result. What remains are getMenu's side
     * effects, such as storing a freshly fetched menu.
     */
    class CacheRefreshContinuation(private val loader: ArticleLoader, private val repository: ReadingListRepository) {

        suspend operator fun invoke(scope: CoroutineScope) {
            // Returns only once the launched menu load resumes the continuation. Cancellation is
            // only logged.
            suspendCancellableCoroutine<Unit> { continuation ->
                scope.launch(Dispatchers.IO) { repository.getMenu(loader); continuation.resume(Unit) }
                continuation.invokeOnCancellation(LogError(repository))
            }
        }
    }

    /**
     * Fetches one reading list page, then either hands a decoded page to onSuccess or asks
     * fallback for another result. It resumes the continuation it was given with the outcome.
     */
    class ReadingListLoadContinuation(
        private val repository: ReadingListRepository,
        private val url: HttpUrl,
        private val request: Request.Builder,
        private val spec: RequestSpec,
        private val useCache: Boolean,
        private val onSuccess: suspend (ReadingListWithOffset) -> Unit,
        private val continuation: CancellableContinuation<FetchResult<ReadingListWithOffset>>,
        private val fallback: suspend () -> FetchResult<ReadingListWithOffset>?) {

        class ReadingListErrorHandler(private val repository: ReadingListRepository) {
            /**
             * Logs a non-null cancellation cause with the repository's crash reporter and tag.
             */
            fun logFailure(cause: Throwable?) {
                cause?.let {
                    JPLog.logCrash(repository.crashlytics, repository.tag, cause.fillInStackTrace())
                }
            }
        }

        /**
         * Runs ReadingListBffReader in an IO job in the given scope and suspends until the reader
         * resumes.
         */
        class ReadingListFetchContinuation(
            private val repository: ReadingListRepository,
            private val url: HttpUrl,
            private val request: Request.Builder,
            private val spec: RequestSpec,
            private val useCache: Boolean
        ) {

            suspend operator fun invoke(scope: CoroutineScope): FetchResult<ReadingListWithOffset> =
                suspendCancellableCoroutine { continuation ->
                    scope.launch(Dispatchers.IO) {
                        ReadingListBffReader(
                            repository,
                            url,
                            request,
                            spec,
                            useCache,
                            continuation
                        ).invoke()
                    }
                    continuation.invokeOnCancellation(ReadingListErrorHandler(repository)::logFailure)
                }

            class ReadingListBffReader(
                private val repository: ReadingListRepository,
                private val url: HttpUrl,
                private val request: Request.Builder,
                private val spec: RequestSpec,
                private val useCache: Boolean,
                private val continuation: CancellableContinuation<FetchResult<ReadingListWithOffset>>
            ) {
                /**
                 * Goes through executeRequest, so the request carries the ID token. Any non-OK
                 * status, such as IGNORED, NO_NET or GENERAL_ERROR, passes through with its error
                 * and no data.
                 */
                suspend operator fun invoke() {
                    val fetchResult = repository.executeRequest(url, request, spec, useCache)
                    val result = when (fetchResult.status) {
                        FetchStatus.OK -> {
                            try {

                                val currentTimeMillis = System.currentTimeMillis()
                                val cacheStatus = repository.cacheLookup
                                // The HTTP code is not checked: an OK status with any body is
                                // decoded as ReadingListWithOffset.
                                val json = fetchResult.data?.body
                                val logTag = repository.tag
                                val crashlytics = repository.crashlytics
                                // A lookup other than CacheHit throws here and is caught below as
                                // GENERAL_ERROR.
                                val cacheHit = cacheStatus as? CacheHit
                                    ?: throw IllegalArgumentException().fillInStackTrace()

                                val (decoder) = cacheHit
                                // A null or blank body, or one that fails to decode, gives OK with
                                // null data. Decoding failures are logged with the URL.
                                val decode: Any? = json?.let {
                                    if (json.isNotBlank()) {
                                        try {
                                            decoder.decodeFromString(ReadingListWithOffset.serializer(), json)
                                        } catch (e: Exception) {
                                            crashlytics?.setCustomKey("url", url.toString())
                                            JPLog.logCrash(crashlytics, logTag, e, "")
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                }
                                // A decoded page that implements WhenSavedFromBFFInterface is
                                // stamped with the time taken before decoding.
                                when (decode) {
                                    is WhenSavedFromBFFInterface -> decode.whenSavedFromBFF = currentTimeMillis
                                    is Map<*, *> -> decode.values.filterIsInstance<WhenSavedFromBFFInterface>().map { it.whenSavedFromBFF = currentTimeMillis }
                                }

                                // The cast only narrows the type. A null decode stays null.
                                FetchResult(status = FetchStatus.OK, data = decode as ReadingListWithOffset?)

                            } catch (e: Exception) {
                                repository.crashlytics?.setCustomKey("url", url.toString())
                                JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                                FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, error = e)
                            }
                        }
                        else -> FetchResult(status = fetchResult.status, data = null, error = fetchResult.error)
                    }
                    continuation.resume(result)
                }
            }
        }

        suspend operator fun invoke() {
            // The fetch runs in its own coroutineScope, so execution continues only after the
            // reader has resumed.
            val fetchResult = coroutineScope { ReadingListFetchContinuation(
                repository,
                url,
                request,
                spec,
                useCache
            ).invoke(this)}
            // A null payload goes to fallback. This covers every non-OK status, and
            // also an OK whose body was blank or failed to decode. If the cache also yields null,
            // the original fetch result is returned.
            val result = when (val payload = fetchResult.data) {
                null -> try {
                    fallback() ?: fetchResult
                } catch (e: Exception) {
                    repository.crashlytics?.setCustomKey("url", url.toString())
                    JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                    FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, error = e)
                }
                else -> {
                    try {
                        onSuccess(payload)
                    } catch (e: Exception) {
                        // A failing onSuccess is only logged; the fetched result is still delivered
                        repository.crashlytics?.setCustomKey("url", url.toString())
                        JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                    }
                    fetchResult
                }
            }
            continuation.resume(result)
        }
    }


    /**
     * Each name goes to OkHttp as the method string through name, so each constant must spell an
     * HTTP method exactly.
     */
    enum class HttpMethod { GET, PUT, POST, DELETE }

    /** Records in the local table whether the article is in the reading list. */
    private suspend fun updateCache(articleId: String, inReadingList: Boolean) = coroutineScope {
        // coroutineScope makes the caller wait for any coroutine that run starts in this scope
        // before the state is returned.
        AddArticleCoroutine(articleId, inReadingList, this@ReadingListRepository).run(this)
    }

    /** The versions of the cached articles among articleIds, by article id. */
    private fun fetchCachedVersions(articleIds: Set<String>): FetchResult<Map<String, ArticleIdValue>> =
        FetchResult(
            FetchStatus.CACHE,
            database.articleDao().getArticles(articleIds)
                .mapNotNull { row -> row.version?.let { row.id to ArticleIdValue(it) } }
                .toMap(),
        )

    /** The cached article rows among articleIds, by article id. */
    private fun articles(articleIds: Set<String>): FetchResult<Map<String, CachedArticle>> =
        try {
            // associateBy keys the rows by their id, and the last row wins for a repeated id.
            FetchResult(FetchStatus.CACHE, database.articleDao().getArticles(articleIds).associateBy { it.id })
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }

    /** Stores the template as the cached article template. Failures reach the caller. */
    private fun saveTemplate(template: ArticleTemplate) {
        // Throws for a non-CacheHit lookup. In the online template fetch, that exception is caught
        // by fetch's callback handling and only logged.
        val lookup = cacheLookup
        if (lookup !is CacheHit) {
            throw IllegalArgumentException().fillInStackTrace()
        }
        // Encoded here with kotlinx Json, although the online fetch decoded the template with
        // Gson. loadArticleTemplate reads it back with Json.
        database.articleTemplateDao().insert(ArticleTemplateEntry(lookup.json.encodeToString(template)))
    }

    private suspend fun getMenuOfflineFromDb(db: JPRoomDatabase): FetchResult<Menu> = coroutineScope {
        // MenuLoadContinuation launches its read in this scope, so the read completes before this
        // function returns.
        MenuLoadContinuation(db, this@ReadingListRepository).invoke(this)
    }

    /** Stores the menu as the cached menu; failures are logged. */
    private suspend fun storeMenu(menu: Menu) = coroutineScope {
        // SubmitMenuCoroutine receives the continuation and must resume it; until it does,
        // storeMenu does not return.
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.IO) { SubmitMenuCoroutine(this@ReadingListRepository, menu, continuation).run() }
            continuation.invokeOnCancellation(SubmitMenuErrorHandler(this@ReadingListRepository))
        }
    }

    /** The front pages of the menu, by front page id, read as mode says. */
    suspend fun getFrontpageMap(menu: Menu, mode: ArticleLoader): FetchResult<Map<String, Frontpage>> = coroutineScope {
        // All the work happens in FrontpageMapSyncContinuation. This function only supplies the
        // scope and the repository.
        FrontpageMapSyncContinuation(menu, mode, this@ReadingListRepository).invoke(this)
    }

    /** The cached front pages among ids, by front page id. */
    internal suspend fun fetchOffline(ids: Set<String>): FetchResult<Map<String, Frontpage>> = coroutineScope {
        // FrontpageCacheLoader receives the continuation and must resume it for fetchOffline to
        // return. On cancellation, FrontpageCacheErrorLogger is called with the cause.
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { FrontpageCacheLoader(this@ReadingListRepository, ids, continuation).load() }
            continuation.invokeOnCancellation(FrontpageCacheErrorLogger(this@ReadingListRepository))
        }
    }

    /** The job ads, read as loader says; fetched ones are also stored for offline use. */
    suspend fun getJobAds(loader: ArticleLoader): FetchResult<List<JobAd>> = coroutineScope {
        // loadJobAds receives this scope, so any coroutines it launches there finish before
        // getJobAds returns.
        loadJobAds(loader, this@ReadingListRepository, this)
    }

    /** Stores the job ads as the cached list; failures are logged. */
    internal suspend fun processList(list: List<JobAd>) = coroutineScope {
        // SubmitJobAdsCoroutine receives the continuation and must resume it for processList to
        // return.
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.IO) { SubmitJobAdsCoroutine(this@ReadingListRepository, list, continuation).run() }
            continuation.invokeOnCancellation(SubmitJobAdsErrorHandler(this@ReadingListRepository))
        }
    }

    /** The reading list page at offset, read as mode says; a fetched first page is also cached. */
    suspend fun fetchList(body: RequestBody, offset: Int, mode: ArticleLoader): FetchResult<ReadingListWithOffset> =
        coroutineScope {
            // FetchReadingListCoroutine receives mode, body and offset and runs in this scope.
            FetchReadingListCoroutine(mode, this@ReadingListRepository, body, offset).invoke(this)
        }

    /** Empties the user's reading list on the backend, and then the local one. */
    suspend fun clearList(body: RequestBody): AccessState = coroutineScope {
        // The IO job is a child of this scope, and DeleteRequestCoroutine must resume the
        // continuation for clearList to return. On cancellation, DeleteErrorHandler is called with
        // the cause.
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { DeleteRequestCoroutine(this@ReadingListRepository, body, continuation).run(this) }
            continuation.invokeOnCancellation(DeleteErrorHandler(this@ReadingListRepository))
        }
    }
}
