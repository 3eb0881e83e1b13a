/*
 * Completion handler for a sync job: logs any non-null failure as a crash, then clears the
 * loader's sync method either way.
 */
package app.sync

import dk.jp.common.JPLog

class SyncCompletionCallback(
	private val repository: MedWatchRepository,
	private val loader: ArticleLoader
) : (Throwable?) -> Unit {

    override fun invoke(exception: Throwable?) {
        if (exception != null) {
            JPLog.logCrash(repository.crashlytics, repository.tag, exception.fillInStackTrace())
        }
        repository.clearSyncMethod(loader)
    }
}
