package app.frontpage.sync

import dk.jp.android.features.roomStorage.JPRoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends the caller until cont is resumed by CacheReadCoroutine, which runs on IO within the
 * receiver scope.
 */
internal suspend fun CoroutineScope.DatabaseClearCoroutine(
    repository: JobAdsRepository,
    database: JPRoomDatabase
) = suspendCancellableCoroutine { cont ->

    launch(Dispatchers.IO) {
        app.frontpage.sync.CacheReadCoroutine(database, cont)
    }
    cont.invokeOnCancellation(LoadErrorLogger(repository))

}
