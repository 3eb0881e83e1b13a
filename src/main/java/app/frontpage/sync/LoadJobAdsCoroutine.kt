package app.frontpage.sync

import app.sync.ArticleLoader
import dk.jp.android.entities.jobAds.JobAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs [fetchBySource] on [Dispatchers.IO] in [scope] and suspends
 * until it delivers a result. A cancellation cause is logged.
 */
suspend fun loadJobAds(
    source: ArticleLoader,
    repository: ReadingListRepository,
    scope: CoroutineScope
): FetchResult<List<JobAd>> = suspendCancellableCoroutine { cont ->
    scope.launch(Dispatchers.IO) {
        // The work belongs to scope's job, not the caller's. A resume after the caller is
        // cancelled is ignored.
        cont.resume(fetchBySource(source, repository))
    }
    // Logs only a non-null cause.
    cont.invokeOnCancellation { logFailure(it, repository) }
}
