package app.sync

import app.sync.MedWatchRepository as ContentRepository

/**
 * Syncs the common articles for [status] and returns the result.
 */
class SyncModeTask(
    private val repo: ContentRepository,
    private val status: ArticleLoader,
) {
    /**
     * Returns the result of resumeGetCommonArticles, and its exceptions reach the caller.
     */
    suspend fun run() = repo.resumeGetCommonArticles(status)
}
