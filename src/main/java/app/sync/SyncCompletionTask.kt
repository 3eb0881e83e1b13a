package app.sync

import com.google.firebase.perf.metrics.Trace
import dk.jp.common.JPLog

class SyncCompletionTask (
    private val trace: Trace,
    private val result: FetchStatus,
    private val repo: MedWatchRepository,
    private val loader: ArticleLoader,
    private val templateId: String,
) {
    /**
     * Records the sync result on the trace, marks the first run as done
     * and clears the session data when the sync succeeded.
     */
    fun run() {
        trace.putAttribute("SYNC_RESULT", result.name)

        // The first-run flag is cleared whatever the result, even when the sync failed.
        repo.preferences.edit()
            .putBoolean("firstTimeAppIsRun", false)
            .apply()

        // Session data is kept unless the sync returned OK.
        if (result == FetchStatus.OK) {
            repo.clearSessionData()
        }

        JPLog.logDebug(
            "SYNC_DEBUG_LOG",
            "syncData(${loader}, $templateId) syncCommonArticlesWithFallback(${loader}) done.",
        )
    }
}
