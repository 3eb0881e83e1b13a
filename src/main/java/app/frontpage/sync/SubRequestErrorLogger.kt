/*
 * Cancellation handler used by RequestCoroutine: it logs a non-null cancellation cause to crash
 * logging with the repository's crashlytics and tag, and ignores null.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

class SubRequestErrorLogger(val owner: ReadingListRepository): (Throwable?)-> Unit{

    /**
     * Logs the cause when the coroutine is cancelled.
     */
    fun logError(t: Throwable?){
        t?.let {
            JPLog.logCrash(
                owner.crashlytics,
                owner.tag,
                it.fillInStackTrace()
            )
        }
    }

    override fun invoke(t: Throwable?) = logError(t)
}
