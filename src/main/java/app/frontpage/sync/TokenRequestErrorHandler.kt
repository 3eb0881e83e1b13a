/*
 * Logs a non-null cancellation cause as a crash with the repository's crashlytics and tag; null is
 * ignored.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

class TokenRequestErrorHandler(private val syncer: ReadingListRepository) : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        throwable?.let {
            JPLog.logCrash(syncer.crashlytics, syncer.tag, it.fillInStackTrace())
        }
    }
}
