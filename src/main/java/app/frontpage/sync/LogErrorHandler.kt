/*
 * Cancellation callback that logs a non-null cause with the repository's crashlytics and tag and
 * ignores null.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

internal class LogErrorHandler(private val repo: ReadingListRepository) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        throwable?.let {
            JPLog.logCrash(repo.crashlytics, repo.tag, it.fillInStackTrace())
        }
    }
}
