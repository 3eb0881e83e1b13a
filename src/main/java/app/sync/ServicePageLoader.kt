package app.sync

import app.sync.MedWatchRepository as ContentRepository
import app.frontpage.sync.ServicePageKeys
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [continuation] with the cached [ServicePage] for [key],
 * syncing the service pages into the cache first when needed.
 */
 class ServicePageLoader (
    private val repo: ContentRepository,
    private val key: String,
    private val continuation: CancellableContinuation<ServicePage?>
) {

    suspend fun run() {
        // Sync only on a cache miss. A failed sync is logged and treated as no pages, so the
        // lookup below still runs.
        val nestedData = if (repo.servicePageCache.isEmpty() || !repo.servicePageCache.containsKey(key)) {
             try {
                repo.resumeGetTemplates(ArticleLoader.OFFLINE).first.toSet()
            } catch (ex: Exception) {
                JPLog.logCrash(repo.crashlytics, repo.tag, ex.fillInStackTrace(), "")
                null
            }
        } else {
            null
        }

        if (!nestedData.isNullOrEmpty()) {
            for (page in nestedData) {
                // Pages are cached under their ServicePageKeys key, so [key] must use the same
                // form to be found.
                val nestedKey = ServicePageKeys.keyOf(page)
                repo.servicePageCache[nestedKey] = page
            }
        }

        // A failing cache read also resumes with null, so the caller is never left suspended.
        val output = try {
            repo.servicePageCache[key]
        } catch (ex: Exception) {
            JPLog.logCrash(repo.crashlytics, repo.tag, ex.fillInStackTrace(), "")
            null
        }

        continuation.resume(output)
    }
}
