/*
 * Logs a cancellation cause to crash reporting under the repository's tag, ignoring a null cause.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

internal class FetchCancellationLogger(private val repo: ReadingListRepository) {
    fun logError(error: Throwable?) {
        if (error != null) {
            JPLog.logCrash(repo.crashlytics, repo.tag, error.fillInStackTrace())
        }
    }
}
