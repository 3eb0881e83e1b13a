/*
 * Logs a non-null throwable under the repository's crashlytics and tag; a null argument logs
 * nothing.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

class LoadErrorLogger(
    private val repository: ReadingListRepository,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        val cancelledException = throwable ?: return
        JPLog.logCrash(
            repository.crashlytics,
            repository.tag,
            cancelledException.fillInStackTrace(),
        )
    }
}
