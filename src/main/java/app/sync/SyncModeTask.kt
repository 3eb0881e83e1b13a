package app.sync


/**
 * Syncs the common articles for [loader] and returns the result.
 */
class SyncModeTask(
    private val repo: MedWatchRepository,
    private val loader: ArticleLoader,
) {
    /**
     * Returns the result of syncCommonArticlesWithFallback, and its exceptions reach the caller.
     */
    suspend fun run() = repo.syncCommonArticlesWithFallback(loader)
}
