package app.frontpage.sync

import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import app.sync.FetchStatus
import app.serialization.CacheHit
import kotlinx.serialization.builtins.ListSerializer

/**
 * Reads the cached job ads row and decodes its body:
 *   - `status = CACHE` with the decoded list (or null when there is no
 *     usable body or it cannot be parsed);
 *   - `status = GENERAL_ERROR`, `data = null`, `error = e` if anything
 *     on the read path threw.
 */
internal fun readCacheBody(
    database: JPRoomDatabase,
    repository: ReadingListRepository
): FetchResult<List<JobAd>> = try {
    // A missing row or a null body gives CACHE with null data, not an error.
    val row = database.jobAdsDao().get()
    val body = row?.json
    val items = if (body == null) {
        null
    } else {
        val cacheLookup = repository.cacheLookup
        val tagPrefix = repository.tag
        val crashlytics = repository.crashlytics
        // Only a CacheHit supplies a decoder. Any other lookup throws, and the outer catch turns
        // that into GENERAL_ERROR.
        val decoder = when (cacheLookup) {
            is CacheHit -> cacheLookup.json
            else -> throw IllegalArgumentException().fillInStackTrace()
        }
        // A blank body is treated like a missing one.
        if (body.isBlank()) {
            null
        } else {
            // A parse failure is logged here and still returns CACHE with null data.
            try {
                decoder.decodeFromString(ListSerializer(JobAd.serializer()), body)
            } catch (e: Exception) {
                JPLog.logCrash(crashlytics, tagPrefix, e, "")
                null
            }
        }
    }
    FetchResult(status = FetchStatus.CACHE, data = items, error = null)
} catch (e: Exception) {
    JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
    FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, error = e)
}
