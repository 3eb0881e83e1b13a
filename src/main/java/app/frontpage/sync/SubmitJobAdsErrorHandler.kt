package app.frontpage.sync

import dk.jp.common.JPLog

/**
 * Crash-logs a non-null throwable under the repository's tag, refilling its stack trace first;
 * null is ignored.
 */
internal class SubmitJobAdsErrorHandler(private val repository: ReadingListRepository) : Function1<Throwable?, Unit> {
    override fun invoke(t: Throwable?) {
        t?.run {
            JPLog.logCrash(repository.crashlytics, repository.tag, fillInStackTrace())
        }
    }
}
