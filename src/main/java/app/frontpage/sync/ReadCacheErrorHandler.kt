package app.frontpage.sync

import dk.jp.common.JPLog

/**
 * Logs the cause that cancelled [readCache], if there is one.
 */
internal fun logReadCacheFailure(e: Throwable?, repository: ReadingListRepository) {
    // A null cause logs nothing.
    if (e != null) {
        JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
    }
}
