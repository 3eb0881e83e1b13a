/*
 * Looks up a service page by key in the repository's shared cache and resumes the waiting
 * continuation with the page or null. When the key is missing, it first syncs all service pages
 * and stores them in that cache.
 */
package app.sync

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
    private val repo: MedWatchRepository,
    private val key: String,
    private val continuation: CancellableContinuation<ServicePage?>
) {

    suspend fun run() {
        // A failed sync is logged and leaves the cache as it was, so the lookup below then yields
        // null.
        val syncedPages = if (repo.servicePageCache.isEmpty() || !repo.servicePageCache.containsKey(key)) {
             try {
                repo.syncTemplatesWithFallback(ArticleLoader.OFFLINE).first.toSet()
            } catch (ex: Exception) {
                JPLog.logCrash(repo.crashlytics, repo.tag, ex.fillInStackTrace(), "")
                null
            }
        } else {
            null
        }

        if (!syncedPages.isNullOrEmpty()) {
            for (page in syncedPages) {
                // Pages are stored under ServicePageKeys.keyOf, so the requested key is found only
                // if it matches that derived key.
                repo.servicePageCache[ServicePageKeys.keyOf(page)] = page
            }
        }

        val output = try {
            repo.servicePageCache[key]
        } catch (ex: Exception) {
            JPLog.logCrash(repo.crashlytics, repo.tag, ex.fillInStackTrace(), "")
            null
        }

        continuation.resume(output)
    }
}
