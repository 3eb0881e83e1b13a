package app.sync

import dk.jp.common.JPLog

/**
 * Completion handler that logs the exception a service page job
 * ended with, if any.
 */
class ServicePageErrorHandler(private val repo: MedWatchRepository) : (Throwable?) -> Unit {
    private fun logError(exception: Throwable?) {
        // A null cause means the job completed normally, so nothing is logged.
        exception?.let { t ->
            JPLog.logCrash(repo.crashlytics, repo.tag, t.fillInStackTrace())
        }
    }

    override fun invoke(p1: Throwable?) {
        logError(p1)
    }
}
