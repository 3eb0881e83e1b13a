package app.frontpage.sync

import dk.jp.common.JPLog

internal class FetchCancellationLogger(private val repo: ReadingListRepository) {
    /**
     * A null error is ignored and nothing is logged.
     */
    fun logError(error: Throwable?) {
        if (error != null) {
            JPLog.logException(repo.firebaseCrashlytics(), repo.logLabel(), error.fillInStackTrace())
        }
    }
}
