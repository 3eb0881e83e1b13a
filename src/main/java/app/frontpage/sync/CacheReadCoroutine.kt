/*
 * Reads the stored reading list from the database's reading-list DAO, decodes its JSON through the
 * repository's cache lookup, and hands the outcome to a waiting continuation instead of returning
 * it. An exception from the DAO, or from a provider that is not a CacheHit, becomes a
 * GENERAL_ERROR result that carries the exception. A decode failure is logged and yields a CACHE
 * result with null data. The continuation is resumed once, after the try, with whatever either
 * branch produced.
 */
package app.frontpage.sync

import app.sync.FetchStatus
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import app.serialization.CacheHit

class CacheReadCoroutine(
    private val database: JPRoomDatabase,
    private val repository: ReadingListRepository,
    private val continuation: CancellableContinuation<FetchResult<ReadingListWithOffset>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result: FetchResult<ReadingListWithOffset> = try {
            val storage = database.readingListDao()
            // A missing row or a null json column leaves readingList null, so the result is CACHE
            // with no data rather than an error.
            val cachedString = storage.get()?.json
            val readingList = cachedString?.let { cachedData ->
                val provider = repository.cacheLookup
                val tag = repository.tag
                val crashlytics = repository.crashlytics
                // Only a CacheHit can decode. Any other provider throws here and
                // ends as GENERAL_ERROR below.
                if (provider !is CacheHit) {
                    throw IllegalArgumentException().fillInStackTrace()
                }
                val json = provider.json
                // A blank string skips decoding and also gives CACHE with null data.
                if (cachedData.isNotBlank()) {
                    try {
                        json.decodeFromString(ReadingListWithOffset.serializer(), cachedData)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, tag, e, "")
                        null
                    }
                } else {
                    null
                }
            }
            FetchResult(FetchStatus.CACHE, readingList)
        } catch (e: Exception) {
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }
        // Errors are also delivered as a success, so callers must tell outcomes apart by
        // FetchStatus, not by an exception.
        continuation.resumeWith(Result.success(result))
    }
}
