/*
 * Loads the frontpages named by a menu in the way its ArticleLoader mode asks, and hands the
 * FetchResult to a suspended caller through the continuation it was built with. The
 * offline-with-fallback and online-with-fallback modes take one source first, then fill in from
 * the other source any frontpage that is absent or empty. invoke resumes the continuation at its
 * end, so it must run only once per instance. The companion's fetchFrontpages wraps a network
 * fetch of a set of ids in its own continuation, which TokenRequestContinuation drives on the IO
 * dispatcher.
 */
package app.frontpage.sync

import app.sync.ArticleLoader
import app.util.MapMerger
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import kotlin.coroutines.resume

class FrontpageFetchContinuation(
    private val menu: Menu,
    private val syncMode: ArticleLoader,
    private val syncer: ReadingListRepository,
    private val continuation: CancellableContinuation<FetchResult<Map<String, Frontpage>>>
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val frontpageIds = menu.frontpageIds
        // OFFLINE reads only the offline store, and any mode not matched below falls to a plain
        // network fetch of all ids.
        val result = when (syncMode) {
            ArticleLoader.OFFLINE -> syncer.fetchOffline(frontpageIds)
            ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                val offlineResult = syncer.getFrontpageMap(menu, ArticleLoader.OFFLINE)
                val currentMap = offlineResult.data
                // Frontpages that are absent or empty offline are fetched online
                val missing = frontpageIds.filter {
                    // The check is not false when the map is null, the id is absent or the
                    // frontpage has no articles. For example, ids [a, b, c] with a having articles
                    // and b empty give missing [b, c].
                    currentMap?.get(it)?.containsNoArticles() != false
                }

                val matchedIds = frontpageIds.filter { it !in missing }
                if (missing.isEmpty()) {
                    offlineResult
                } else {
                    // Only the missing ids are downloaded, not the whole menu.
                    val (downloadedStatus, downloadedMap, downloadedError) = fetchFrontpages(syncer, missing.toSet())
                    val updatedMap = MapMerger.merge(currentMap, downloadedMap)
                    // The offline status is kept as long as at least one frontpage came from
                    // offline with articles. Only when every id was missing offline does the
                    // download status decide.
                    val status = if (matchedIds.isNotEmpty()) {
                        offlineResult.status
                    } else {
                        downloadedStatus
                    }
                    // When both sources report an error, the offline error is kept.
                    FetchResult(status, updatedMap, offlineResult.error ?: downloadedError)
                }
            }
            ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                val onlineResult = syncer.getFrontpageMap(menu, ArticleLoader.ONLINE)
                val currentMap = onlineResult.data
                // Frontpages that are absent or empty online are read from the offline store
                val missing = frontpageIds.filter {
                    currentMap?.get(it)?.containsNoArticles() != false
                }

                val matchedIds = frontpageIds.filter { it !in missing }
                if (missing.isEmpty()) {
                    onlineResult
                } else {
                    // The offline store is asked only for the ids that the online result lacked or
                    // left empty.
                    val offlineResult = syncer.fetchOffline(missing.toSet())
                    val updatedMap = MapMerger.merge(currentMap, offlineResult.data)
                    // Here the choice is inverted: the offline status is used only when no
                    // frontpage matched online.
                    val status = if (matchedIds.isEmpty()) {
                        offlineResult.status
                    } else {
                        onlineResult.status
                    }
                    FetchResult(status, updatedMap, onlineResult.error ?: offlineResult.error)
                }
            }
            else -> fetchFrontpages(syncer, frontpageIds)
        }
        JPLog.logDebug("SYNC_DEBUG_LOG", "getFrontpageMap($menu, $syncMode), done, syncResult: ${result.status}")
        // This is the single resume of the continuation handed in by FrontpageMapSyncContinuation.
        continuation.resume(result)
    }

    companion object {

        suspend fun fetchFrontpages(sync: ReadingListRepository, ids: Set<String>): FetchResult<Map<String, Frontpage>> = coroutineScope {
            suspendCancellableCoroutine<FetchResult<Map<String, Frontpage>>> { continuation ->
                launch(Dispatchers.IO) {
                    TokenRequestContinuation(sync, ids, continuation).invoke(this)
                }
                // Cancelling the suspended fetch logs the cause through TokenRequestErrorHandler.
                continuation.invokeOnCancellation(TokenRequestErrorHandler(sync))
            }
        }

        /**
         * fold threads the same builder through and returns it, adding one frontpageId parameter
         * per id. For example, {a, b} appends frontpageId=a&frontpageId=b, and an empty set leaves
         * the builder unchanged.
         */
        fun addFrontpageIds(urlBuilder: HttpUrl.Builder, ids: Set<String>) = ids.fold(urlBuilder) { builder, frontpageId ->
            builder.addQueryParameter("frontpageId", frontpageId)
            builder
        }
    }
}
