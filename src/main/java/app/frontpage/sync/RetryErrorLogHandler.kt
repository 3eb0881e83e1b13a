/*
 * Cancellation callback used by FetchAllCoroutine; crash-logs any non-null cause and ignores null.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

internal class RetryErrorLogHandler(private val repository: ReadingListRepository) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        cause?.let { JPLog.logCrash(repository.crashlytics, repository.tag, it.fillInStackTrace()) }
    }
}
