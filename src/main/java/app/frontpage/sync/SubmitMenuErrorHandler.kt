/*
 * Logs a non-null throwable through the repository's crash logger and tag, stack trace refilled
 * here; null is ignored.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

internal class SubmitMenuErrorHandler(private val repository: ReadingListRepository) : Function1<Throwable?, Unit> {
    override fun invoke(t: Throwable?) {
        t?.run {
            JPLog.logCrash(repository.crashlytics, repository.tag, fillInStackTrace())
        }
    }
}
