package app.sync

import dk.jp.common.JPLog

/**
 * Completion handler that logs the exception an article list job
 * ended with, if any.
 */
class ArticleListErrorHandler(private val repo: MedWatchRepository) : (Throwable?) -> Unit {
    private fun logError(exception: Throwable?) {
        // Null means normal completion, so only a failed or cancelled job is logged.
        exception?.let { t ->
            JPLog.logCrash(repo.crashlytics, repo.tag, t.fillInStackTrace())
        }
    }

    override fun invoke(p1: Throwable?) {
        logError(p1)
    }
}
