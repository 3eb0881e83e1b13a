/*
 * Turns a menu's frontpage load into a suspending call. invoke suspends, launches
 * FrontpageFetchContinuation on the IO dispatcher in the given scope, and returns whatever
 * FetchResult that object resumes with. Cancelling the call logs the cause through
 * FrontpageMapErrorHandler.
 */
package app.frontpage.sync

import app.sync.ArticleLoader
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.frapi.frontpage.Frontpage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class FrontpageMapSyncContinuation(
    private val menu: Menu,
    private val syncMode: ArticleLoader,
    private val syncer: ReadingListRepository
) {

    suspend operator fun invoke(scope: CoroutineScope): FetchResult<Map<String, Frontpage>> = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.IO) {
            FrontpageFetchContinuation(menu, syncMode, syncer, continuation).invoke(this)
        }
        continuation.invokeOnCancellation(FrontpageMapErrorHandler(syncer))
    }
}
