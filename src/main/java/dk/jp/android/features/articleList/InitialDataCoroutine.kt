/*
 * Loads the article list's first content and decides which sync steps follow. A loading view is
 * shown unless a fragment is already open. An app that is not yet initialized runs one initial
 * sync, and its status picks success, error or report handling. An initialized app reads offline
 * content first and then refreshes online, unless this is the second attempt. The two attempt
 * flags only matter in the initialized branch.
 */
package dk.jp.android.features.articleList

import app.sync.ArticleLoader
import app.sync.FetchStatus
import app.util.getActivityName
import app.util.getDefaultPreferences
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.getInitialData(
    activity: ArticleListActivity, firstAttempt:
    Boolean,
    secondAttempt: Boolean,
) {
    JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), before if (!hasAFragmentBeenOpened.get())")
    // The loading view is launched on the main thread and not awaited, so the sync below starts
    // without waiting for it.
    if(!activity.hasAFragmentBeenOpened.get()) {
        launch(Dispatchers.Main) {
            activity.showLoading()
        }
    }
    JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), isAppInitialized")
    when(activity.isAppInitialized)
    {
        false -> {
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), before viewModel.refreshContent(SyncMethod.INITIAL)")
            val fetchStatus = activity.viewModel.refreshContent(ArticleLoader.INITIAL)
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), after viewModel.refreshContent(SyncMethod.INITIAL): $fetchStatus")
            when(fetchStatus) {
                // Only OK records the initiated flag in default preferences; every other status
                // leaves it unset.
                FetchStatus.OK -> getDefaultPreferences(activity).edit().putBoolean("appHasBeenInitiated", true).apply()
                FetchStatus.TIMEOUT, FetchStatus.GENERAL_ERROR ->
                {
                    activity.handleInitialSyncError()
                }
                FetchStatus.IGNORED -> {
                    // An ignored initial request is reported to Crashlytics as an exception, and
                    // nothing else handles it here.
                    JPLog.logCrash(Firebase.crashlytics, getActivityName(activity), IllegalStateException("Initial sync request ignored.").fillInStackTrace())
                }
                else -> {
                }
            }
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), before replaceFragmentWithArticleListFragmentIfWanted()")
            // This runs whatever the fetch status was, including after an error.
            activity.replaceFragmentWithArticleListFragmentIfWanted()
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), after replaceFragmentWithArticleListFragmentIfWanted()")
        }
        true -> {
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), before viewModel.refreshContent(SyncMethod.OFFLINE_WITH_FALLBACK)")
            val fetchStatus = activity.viewModel.refreshContent(ArticleLoader.OFFLINE_WITH_FALLBACK)
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), viewModel.refreshContent(SyncMethod.OFFLINE_WITH_FALLBACK): $fetchStatus")
            // Example: (true, false) reads offline content, swaps in the list fragment, then
            // refreshes online; (false, true) only reads offline content.
            if(firstAttempt) {
                JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, $secondAttempt), before replaceFragmentWithArticleListFragmentIfWanted()")
                activity.replaceFragmentWithArticleListFragmentIfWanted()
            }
            if(secondAttempt)
                return
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, true), before refreshData(SyncMethod.ONLINE_WITH_FALLBACK)")
            // The online result is only logged and not acted on.
            val status = activity.refreshData(ArticleLoader.ONLINE_WITH_FALLBACK)
            JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($firstAttempt, true), after refreshData(SyncMethod.ONLINE_WITH_FALLBACK): $status")
        }
    }
}
