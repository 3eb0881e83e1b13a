package app.frontpage.sync

import app.sync.ArticleLoader
import app.sync.FetchStatus
import cache.CacheHit
import cache.CacheLookup
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request
import storage.MenuRecord
import kotlin.coroutines.resume

class ReadingListRepository(
) {

    class MenuLoadContinuation(private val db: JPRoomDatabase, private val repository: ReadingListRepository) {

        class MenuLoadErrorHandler(private val repository: ReadingListRepository) {
            fun logFailure(cause: Throwable?) {
                // A null cause is skipped, so only cancellations that carry a cause are logged.
                cause?.let {
                    JPLog.logCrash(repository.crashlytics(), repository.logTag(), cause.fillInStackTrace())
                }
            }
        }

        /**
         * Suspends until MenuCacheReader resumes the continuation from an IO coroutine in the
         * given scope.
         */
        suspend operator fun invoke(scope: CoroutineScope): FetchResult = suspendCancellableCoroutine { continuation ->
            scope.launch(Dispatchers.IO) { MenuCacheReader(db, repository, continuation).invoke() }
            continuation.invokeOnCancellation(MenuLoadErrorHandler(repository)::logFailure)
        }

        class MenuCacheReader(
            private val db: JPRoomDatabase,
            private val repository: ReadingListRepository,
            private val continuation: CancellableContinuation<FetchResult>
        ) {
            operator fun invoke() {
                val result = try {
                    val newsEntity: MenuRecord? = db.menuStore().get()
                    val menu: Menu? = newsEntity?.let {
                        val cacheStatus: CacheLookup =
                            repository.cacheLookup()
                        val json = newsEntity.json
                        val logTag = repository.logTag()
                        val crashlytics =
                            repository.crashlytics()
                        // The lookup must be a CacheHit. Any other result throws here, and the
                        // outer catch turns that into GENERAL_ERROR. This check only runs when a
                        // MenuRecord exists. With no record the result is CACHE with a null menu.
                        val (decoder) = cacheStatus as? CacheHit ?: throw IllegalArgumentException().fillInStackTrace()
                        // Null or blank json gives a null menu without logging. A decode failure
                        // is logged and also gives null.
                        json?.let {
                            if (it.isNotBlank()) {
                                try {
                                    decoder.serializersModule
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

                    // CACHE is reported even when the menu is null, because the record, its json
                    // or the decode was missing or failed.
                    FetchResult(FetchStatus.CACHE, menu)

                } catch (e: Exception) {
                    val logTag = repository.logTag()
                    val crashlytics = repository.crashlytics()
                    JPLog.logCrash(crashlytics, logTag, e.fillInStackTrace())
                    FetchResult(status = FetchStatus.GENERAL_ERROR, payload = null, error = e)
                }
                // The try/catch above always yields a value, so the continuation is resumed once
                // on both paths.
                continuation.resume(result)
            }

        }

    }

    class CacheRefreshContinuation(private val newsLoaderFactory: ArticleLoader, private val repository: ReadingListRepository) {

        suspend operator fun invoke(scope: CoroutineScope) {
            // Returns only once the launched LoadMenu resumes the continuation. Cancellation is
            // only logged.
            suspendCancellableCoroutine<Unit> { continuation ->
                scope.launch(Dispatchers.IO) { LoadMenu(newsLoaderFactory, repository, continuation).invoke() }
                continuation.invokeOnCancellation(LogError(repository)::logFailure)
            }
        }
    }

    class ReadingListLoadContinuation(
        private val travelCoreJsonClient: ReadingListRepository,
        private val url: HttpUrl,
        private val request: Request.Builder,
        private val spec: RequestSpec,
        private val bypassCache: Boolean,
        private val onSuccessParser: suspend (Any) -> Unit,
        private val continuation: CancellableContinuation<FetchResult>,
        private val loadFromCache: suspend () -> FetchResult?) {

        class ReadingListErrorHandler(private val repository: ReadingListRepository) {
            fun logFailure(cause: Throwable?) {
                // A null cause is skipped, so only cancellations that carry a cause are logged.
                cause?.let {
                    JPLog.logCrash(repository.crashlytics(), repository.logTag(), cause.fillInStackTrace())
                }
            }
        }

        class ReadingListFetchContinuation(
            private val travelCoreJsonClient: ReadingListRepository,
            private val url: HttpUrl,
            private val request: Request.Builder,
            private val spec: RequestSpec,
            private val bypassCache: Boolean
        ) {

            /**
             * Suspends until ReadingListBffReader resumes with the fetch result. The read runs on
             * Dispatchers.IO within the caller's scope.
             */
            suspend operator fun invoke(scope: CoroutineScope): FetchResult =
                suspendCancellableCoroutine { continuation ->
                    scope.launch(Dispatchers.IO) {
                        ReadingListBffReader(
                            travelCoreJsonClient,
                            url,
                            request,
                            spec,
                            bypassCache,
                            continuation
                        ).invoke()
                    }
                    continuation.invokeOnCancellation(ReadingListErrorHandler(travelCoreJsonClient)::logFailure)
                }

            class ReadingListBffReader(
                private val travelCoreJsonClient: ReadingListRepository,
                private val url: HttpUrl,
                private val request: Request.Builder,
                private val spec: RequestSpec,
                private val bypassCache: Boolean,
                private val continuation: CancellableContinuation<FetchResult>
            ) {
                suspend operator fun invoke() {
                    val fetchResult = travelCoreJsonClient.fetchFromBff(url, request, spec, bypassCache)
                    val result = when (fetchResult.status) {
                        FetchStatus.OK -> {
                            try {

                                // The time is read once before decoding, so every stamped item
                                // gets the same save time.
                                val currentTimeMillis = System.currentTimeMillis()
                                val cacheStatus = travelCoreJsonClient.cacheLookup()
                                // A payload that is not an ArticleJsonPayload throws
                                // ClassCastException. The outer catch reports that as
                                // GENERAL_ERROR.
                                val json = (fetchResult.payload as ArticleJsonPayload?)?.json
                                val logTag = travelCoreJsonClient.logTag()
                                val crashlytics = travelCoreJsonClient.crashlytics()
                                val cacheHit = cacheStatus as? CacheHit
                                    ?: throw IllegalArgumentException().fillInStackTrace()

                                val (decoder) = cacheHit
                                val decode: Any? = json?.let {
                                    if (json.isNotBlank()) {
                                        try {
                                            decoder.serializersModule
                                            decoder.decodeFromString(ReadingListWithOffset.serializer(), json)
                                        } catch (e: Exception) {
                                            // The URL is attached as a custom key before logging,
                                            // so the crash report shows which request failed.
                                            crashlytics?.setCustomKey("url", url.toString())
                                            JPLog.logCrash(crashlytics, logTag, e, "")
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                }
                                // Only decoded values that implement WhenSavedFromBFFInterface are
                                // stamped. For a Map, each matching value is stamped and other
                                // values are left untouched.
                                when (decode) {
                                    is WhenSavedFromBFFInterface -> decode.setWhenSavedFromBFF(currentTimeMillis)
                                    is Map<*, *> -> decode.values.filterIsInstance<WhenSavedFromBFFInterface>().map { it.setWhenSavedFromBFF(currentTimeMillis) }
                                }

                                // Status stays OK even when decode is null, because the body was
                                // blank or failed to decode. The caller's null-payload cache
                                // fallback handles that case.
                                FetchResult(status = FetchStatus.OK, payload = decode)

                            } catch (e: Exception) {
                                travelCoreJsonClient.crashlytics()?.setCustomKey("url", url.toString())
                                JPLog.logCrash(travelCoreJsonClient.crashlytics(), travelCoreJsonClient.logTag(), e.fillInStackTrace())
                                FetchResult(status = FetchStatus.GENERAL_ERROR, payload = null, error = e)
                            }
                        }
                        else -> FetchResult(status = fetchResult.status, payload = null, error = fetchResult.error)
                    }
                    continuation.resume(result)
                }
            }
        }

        suspend operator fun invoke() {
            // coroutineScope returns only after the launched IO child has finished.
            val fetchResult = coroutineScope { ReadingListFetchContinuation(
                travelCoreJsonClient,
                url,
                request,
                spec,
                bypassCache
            ).invoke(this)}
            // A null payload falls back to loadFromCache. This covers every non-OK status, and
            // also an OK whose body was blank or failed to decode. If the cache also yields null,
            // the original fetch result is returned.
            val result = when (val payload = fetchResult.payload) {
                null -> try {
                    loadFromCache() ?: fetchResult
                } catch (e: Exception) {
                    travelCoreJsonClient.crashlytics()?.setCustomKey("url", url.toString())
                    JPLog.logCrash(travelCoreJsonClient.crashlytics(), travelCoreJsonClient.logTag(), e.fillInStackTrace())
                    FetchResult(status = FetchStatus.GENERAL_ERROR, payload = null, error = e)
                }
                else -> {
                    try {
                        onSuccessParser(payload)
                    } catch (e: Exception) {
                        // A failing parser is only logged; the fetched result is still delivered
                        travelCoreJsonClient.crashlytics()?.setCustomKey("url", url.toString())
                        JPLog.logCrash(travelCoreJsonClient.crashlytics(), travelCoreJsonClient.logTag(), e.fillInStackTrace())
                    }
                    fetchResult
                }
            }
            // Resumes the continuation passed in by the caller, not the one used for the fetch.
            continuation.resume(result)
        }
    }


}
