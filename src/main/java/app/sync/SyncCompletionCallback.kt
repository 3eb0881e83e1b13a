package app.sync

import app.sync.MedWatchRepository as ContentRepository
import dk.jp.common.JPLog

/**
 * Completion handler: logs any failure, then releases the loader's sync method either way.
 */
class SyncCompletionCallback(
	private val repository: ContentRepository,
	private val loader: ArticleLoader
) : (Throwable?) -> Unit {

    override fun invoke(exception: Throwable?) {
        if (exception != null) {
            JPLog.logCrash(repository.crashlytics, repository.tag, exception.fillInStackTrace())
        }
        repository.clearSyncMethod(loader)
    }
}
