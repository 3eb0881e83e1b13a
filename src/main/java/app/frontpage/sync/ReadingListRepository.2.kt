package app.frontpage.sync

import cj.TimestampStore
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dj.CachedEntry
import dj.ServicePageRecord
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.encodeToString
import app.sync.FetchStatus
import vj.CacheHit
import vj.CacheState
import kotlin.coroutines.resume

class ReadingListRepository(
    private val cache: Cache,
    private val cacheState: CacheState,
    val crashlytics: FirebaseCrashlytics
) {

    /**
     * The tag is taken from the runtime class, so a subclass logs under its own name.
     */
    private val TAG = javaClass.simpleName

    /**
     * Stores the given timestamp in the given store.
     */
    suspend fun saveTimestamp(
        store: TimestampStore?,
        timestamp: Long
    ) {
        // The work runs on Dispatchers.IO as a child of this scope, and the caller stays suspended
        // until the launched block resumes the continuation. Each path catches its own exceptions
        // before resuming, so a failure is logged rather than thrown.
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    try {
                        // A null store makes this a no-op, but the caller is still resumed.
                        store?.saveTimestamp(timestamp)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                    }
                    continuation.resume(Unit)
                }

                // A cancellation without a cause passes null here, and that case is not logged.
                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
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
                        val state = cacheState
                        // Only a CacheHit provides the Json instance used for serialization
                        if (state !is CacheHit) {
                            // This is caught by the outer catch and logged as an error. Without a
                            // CacheHit nothing is written, and the call returns normally.
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val json = state.json
                        var encoded: String? = null
                        // A null list, or one that fails to encode, leaves encoded null, so
                        // nothing is written to the cache.
                        if (readingListWithOffset != null) {
                            try {
                                encoded = json.encodeToString(readingListWithOffset)
                            } catch (e: Exception) {
                                JPLog.logError(crashlytics, TAG, e, "")
                            }
                        }
                        if (encoded != null) {
                            try {
                                // A failed cache write is logged as a crash, apart from the errors
                                // logged for encoding or a missing CacheHit.
                                cache.readingListDao().saveReadingList(CachedEntry(encoded))
                            } catch (e: Exception) {
                                JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                            }
                        }
                    } catch (e: Exception) {
                        JPLog.logError(crashlytics, TAG, e.fillInStackTrace(), "")
                    }
                    continuation.resume(Unit)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Gets all pages for the given urls from the cache.
     */
    suspend fun loadPages(urls: Set<String>): FetchResult {
        return coroutineScope {
            suspendCancellableCoroutine<FetchResult> { continuation ->
                launch(Dispatchers.IO) {
                    // A failure is returned as GENERAL_ERROR with the exception attached instead
                    // of being thrown, so callers must check the status.
                    val result = try {
                        val pages = cache.pageDao().getPages(urls)
                        FetchResult(FetchStatus.CACHE, data = pages)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                        FetchResult(FetchStatus.GENERAL_ERROR, data = null, error = e)
                    }
                    continuation.resume(result)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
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
                        val state = cacheState
                        // Only a CacheHit provides the Json instance used for serialization
                        if (state !is CacheHit) {
                            // As in saveReadingList, this is caught below and the call returns
                            // without writing anything.
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val json = state.json
                        var encoded: String? = null
                        if (servicePage != null) {
                            try {
                                encoded = json.encodeToString(servicePage)
                            } catch (e: Exception) {
                                JPLog.logError(crashlytics, TAG, e, "")
                            }
                        }
                        if (encoded != null) {
                            // A failure here falls through to the outer catch and is logged as a
                            // crash. There is no retry.
                            cache.servicePageDao().insertOrReplacePage(ServicePageRecord(url, encoded))
                        }
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                    }
                    continuation.resume(Unit)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Removes the pages for the given urls from the cache.
     */
    suspend fun removeFromReadingList(
        urls: Set<String>
    ): FetchResult {
        return coroutineScope {
            suspendCancellableCoroutine<FetchResult> { continuation ->
                launch(Dispatchers.IO) {
                    val result = try {
                        // The data field holds whatever removePages returns, and a successful call
                        // is tagged with status CACHE.
                        val pages = cache.pageDao().removePages(urls)
                        FetchResult(FetchStatus.CACHE, data = pages)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                        FetchResult(FetchStatus.GENERAL_ERROR, data = null, error = e)
                    }
                    continuation.resume(result)
                }

                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
                    }
                }
            }
        }
    }

}
