package app.sync

import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [continuation] with the cached [ArticleListTemplate] for [id],
 * syncing the templates first if it isn't cached yet; resumes with null
 * if it still isn't found.
 */
class ArticleListLoader(
    private val repo: MedWatchRepository,
    private val continuation: CancellableContinuation<ArticleListTemplate?>,
    private val id: String
) {

    suspend fun run() {
        // A cache hit resumes at once and skips the sync.
        repo.getCachedArticleListTemplate(id)?.let {
            continuation.resume(it)
            return
        }

        // Sync failures are only logged. The cache is checked again either way, giving null if the
        // id is still absent.
        try {
            for (template in repo.syncTemplatesWithFallback(ArticleLoader.OFFLINE_WITH_FALLBACK).second) {
                repo.articleListCache[template.idString] = template
            }
        } catch (ex: Exception) {
            JPLog.logCrash(repo.crashlytics, repo.tag, ex.fillInStackTrace())
        }

        continuation.resume(repo.getCachedArticleListTemplate(id))
    }
}
