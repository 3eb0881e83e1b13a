package app.frontpage.sync

import dk.jp.common.JPLog

/**
 * Logs the cause that cancelled a menu fetch, if there is one.
 */
internal fun logFetchMenuFailure(e: Throwable?, repository: ReadingListRepository) {
    // A null cause logs nothing.
    if (e != null) {
        JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
    }
}
