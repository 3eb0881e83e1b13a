/*
 * Cancellation callback that crash-logs a non-null cause under the repository's tag; a null cause
 * is ignored.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

internal class InsertErrorHandler(private val repository: ReadingListRepository) : Function1<Throwable?, Unit> {
    override fun invoke(t: Throwable?) {
        t?.run {
            JPLog.logCrash(repository.crashlytics, repository.tag, fillInStackTrace())
        }
    }
}
