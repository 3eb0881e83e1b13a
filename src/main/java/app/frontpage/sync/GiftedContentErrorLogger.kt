/*
 * Sends a non-null Throwable to the crash log using the repository's crashlytics and tag.
 */
package app.frontpage.sync

import dk.jp.common.JPLog

class GiftedContentErrorLogger(
    private val repository: ReadingListRepository,
) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        cause?.let { JPLog.logCrash(repository.crashlytics, repository.tag, it.fillInStackTrace()) }
    }
}
