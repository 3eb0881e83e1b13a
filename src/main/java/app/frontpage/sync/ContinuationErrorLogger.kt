/*
 * Cancellation handler for NetworkRequestCoroutine that logs a non-null cause under the
 * repository's crashlytics and tag; a null cause logs nothing.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

class ContinuationErrorLogger(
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
