package app.frontpage.sync

import app.serialization.CacheHit
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import app.sync.FetchStatus

/**
 * Resumes the continuation once, with either the decoded map under CACHE or GENERAL_ERROR carrying
 * the exception.
 */
class FrontpageCacheLoader(
    private val repository: ReadingListRepository,
    private val ids: Set<String>,
    private val continuation: CancellableContinuation<FetchResult<Map<String, Frontpage>>>,
) {

    fun load() {
        val result = try {
            // Entries that fail to decode or have blank content are dropped, so the map can hold
            // fewer entries than ids.
            val decoded = repository.database.frontPageDao().loadAll(ids).mapNotNull { (id, json) ->
                try {
                    val lookup = repository.cacheLookup
                    val tag = repository.tag
                    val crashlytics = repository.crashlytics
                    // Only a cache hit carries a decoder; anything else is logged as a failure below
                    if (lookup !is CacheHit) {
                        throw IllegalArgumentException().fillInStackTrace()
                    }
                    val decoder = lookup.json
                    val frontpage = if (!json.isNullOrBlank()) {
                        try {
                            decoder.decodeFromString<Frontpage>(json)
                        } catch (e: Exception) {
                            JPLog.logCrash(crashlytics, tag, e, "")
                            null
                        }
                    } else {
                        null
                    }
                    // Returning null drops this id from the result.
                    if (frontpage != null) id to frontpage else null
                } catch (e: Exception) {
                    JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace(), "")
                    null
                }
            }.toMap()

            // Reported as CACHE even when every url was dropped and the map is empty.
            FetchResult(FetchStatus.CACHE, decoded)
        } catch (e: Exception) {
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }
        continuation.resume(result)
    }
}
