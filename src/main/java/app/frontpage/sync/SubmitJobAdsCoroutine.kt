/*
 * Encodes an optional list of job ads to a JSON string with the json of the repository's cache
 * lookup. It stores the string as a job-ads entry. Each exception on the way is caught and
 * crash-logged, and the continuation resumes afterwards.
 */
package app.frontpage.sync

import app.serialization.CacheHit
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.encodeToString
import dk.jp.android.features.roomStorage.JobAdsEntry

internal class SubmitJobAdsCoroutine(
    private val repository: ReadingListRepository,
    private val jobAds: List<JobAd>?,
    private val cont: CancellableContinuation<Unit>,
) {
    fun run() {
        try {
            val cache = repository.cacheLookup
            val logTag = repository.tag
            val logger = repository.crashlytics

            // Without a cache hit there is no json to encode with. The thrown exception reaches
            // the outer catch, and nothing is stored.
            if (cache !is CacheHit) throw IllegalArgumentException().fillInStackTrace()
            cache.json.run {
                // A null list, or an encoding failure, yields null, and null skips the insert
                // below.
                jobAds?.let {
                    try {
                        encodeToString(it)
                    } catch (e: Exception) {
                        JPLog.logCrash(logger, logTag, e, "")
                        null
                    }
                }
            }?.let {
                try {
                    repository.database.jobAdsDao().insert(JobAdsEntry(it))
                } catch (e: Exception) {
                    JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                }
            }
        } catch (e: Exception) {
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace(), "")
        }
        cont.resume(Unit)
    }
}
