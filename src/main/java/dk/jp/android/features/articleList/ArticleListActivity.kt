package dk.jp.android.features.articleList

import androidx.lifecycle.lifecycleScope
import articlelist.ArticleListBaseActivity
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.performance
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import resources.AppStringResources
import app.sync.ArticleLoader
import app.sync.FetchStatus
import app.util.ActivityUtils

class ArticleListActivity : ArticleListBaseActivity() {

    private suspend fun refreshData2(loader: ArticleLoader): FetchStatus = coroutineScope {
        suspendCancellableCoroutine<FetchStatus> { continuation ->
            launch(Dispatchers.IO) {
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), before viewModel.refreshContent($loader)")
                val syncStatus = viewModel.refreshContent(loader)
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), after viewModel.refreshContent($loader): $syncStatus")
                // Fragment state is read on the main thread. A missing or non-list fragment yields
                // null, and no section is reloaded.
                val currentSectionURL = withContext(Dispatchers.Main) {
                    (currentFragment as? ArticleListFragment)?.currentSectionUrl
                }
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), currentSectionURL: $currentSectionURL")

                when (syncStatus) {
                    FetchStatus.OK -> {
                        // OK and CACHE reload the visible section. NO_NET leaves the shown content
                        // as is.
                        currentSectionURL?.let { viewModel.loadSection(it, true) }
                        lifecycleScope.launch(Dispatchers.Main) { updateRefreshTime(loader) }
                    }
                    FetchStatus.CACHE -> {
                        currentSectionURL?.let { viewModel.loadSection(it, true) }
                        lifecycleScope.launch(Dispatchers.Main) { showSyncStatus(loader, AppStringResources.loading_cache) }
                    }
                    FetchStatus.NO_NET -> {
                        lifecycleScope.launch(Dispatchers.Main) { showSyncStatus(loader, AppStringResources.loading_no_internet) }
                    }
                    // IGNORED only records a non-fatal crash, with no user-visible status, and
                    // still resumes with IGNORED.
                    FetchStatus.IGNORED -> JPLog.logCrash(Firebase.crashlytics, ActivityUtils.getActivityName(this@ArticleListActivity), IllegalStateException("refreshData sync request ignored (syncMethod: $loader).").fillInStackTrace())
                    FetchStatus.GENERAL_ERROR,
                    FetchStatus.TIMEOUT -> {
                        lifecycleScope.launch(Dispatchers.Main) {
                            showSyncStatus(loader, AppStringResources.loading_general_error)
                            // The error status is shown before the article state is cleared.
                            clearArticleState()
                        }
                    }
                }
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), before resume")
                // This is the only resume on this path. It runs after the status handling is
                // queued but possibly before those Main-thread UI updates run, since
                // lifecycleScope jobs are not awaited.
                continuation.resume(syncStatus)
            }
            // Only a non-null cancellation cause is logged.
            continuation.invokeOnCancellation { e ->
                e?.let { JPLog.logCrash(crashlytics, ActivityUtils.getActivityName(this@ArticleListActivity), it.fillInStackTrace()) }
            }
        }
    }

    private fun logSettingsFailure(activity: ArticleListActivity, e: Exception) =
        JPLog.logCrash(
            activity.crashlytics,
            ActivityUtils.getActivityName(activity),
            e.fillInStackTrace()
        )

    private fun logSettingsFailureAndResume(
        activity: ArticleListActivity,
        e: Exception,
        continuation: CancellableContinuation<Unit>
    ) {
        logSettingsFailure(activity, e)
        continuation.resume(Unit)
    }

    private suspend fun applyAnalyticsSettings(
        performanceEnabled: Boolean,
        analyticsEnabled: Boolean,
        activity: ArticleListActivity,
        trackingEnabled: Boolean,
        adsEnabled: Boolean,
        continuation: CancellableContinuation<Unit>
    ) = coroutineScope {
        // A throwing setter skips every setter after it.
        try {
            Firebase.performance.isPerformanceCollectionEnabled = performanceEnabled
            Firebase.analytics.setAnalyticsCollectionEnabled(analyticsEnabled)
            activity.trackingManager.setTrackingEnabled(trackingEnabled)
            activity.trackingManager.setAdsEnabled(adsEnabled)
        } catch (e: Exception) {
            launch(Dispatchers.IO) {
                logSettingsFailure(activity, e)
            }
            // Continue with rest of settings code, don't throw exception!
        }
        // This always resumes, even after a failure, so the awaiting caller never hangs. The IO
        // log job may still be running at this point.
        continuation.resume(Unit)
    }


}
