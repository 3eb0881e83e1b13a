/*
 * Logs a non-null throwable under the repository's tag and crash logger; null does nothing.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

internal class DeleteErrorHandler(private val repository: ReadingListRepository) : Function1<Throwable?, Unit> {
    override fun invoke(t: Throwable?) {
        t?.run {
            JPLog.logCrash(repository.crashlytics, repository.tag, fillInStackTrace())
        }
    }
}
