package app.frontpage.sync

import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.features.roomStorage.JPRoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reads the job ads cache on [Dispatchers.IO] in [scope] and suspends
 * until the result is ready. A cancellation cause is logged.
 */
suspend fun readCache(
    database: JPRoomDatabase,
    repository: ReadingListRepository,
    scope: CoroutineScope
): FetchResult<List<JobAd>> = suspendCancellableCoroutine { cont ->
    scope.launch(Dispatchers.IO) {
        // Runs under scope's job. If the caller was cancelled first, this resume is ignored.
        cont.resume(readCacheBody(database, repository))
    }
    // Logs only a non-null cause.
    cont.invokeOnCancellation { logReadCacheFailure(it, repository) }
}
