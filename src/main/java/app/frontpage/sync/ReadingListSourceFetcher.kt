/*
 * Chooses a reading-list source from the ArticleLoader mode and resumes the given continuation
 * with the outcome. The fallback modes make one or two repository.fetchList calls with a narrower
 * mode. OFFLINE_WITH_FALLBACK tries OFFLINE, then ONLINE_WITH_FALLBACK. ONLINE_WITH_FALLBACK and
 * AUTOMATIC try ONLINE, then OFFLINE. ONLINE and INITIAL build a PUT request and run it through
 * NetworkRequestCoroutine, with FirstPageCacheCollector storing the first page and no fallback.
 */
package app.frontpage.sync

import app.sync.ArticleLoader
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody

class ReadingListSourceFetcher(
    private val mode: ArticleLoader,
    private val repository: ReadingListRepository,
    private val body: RequestBody,
    private val offset: Int,
    private val continuation: CancellableContinuation<FetchResult<ReadingListWithOffset>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = when (mode) {
            ArticleLoader.OFFLINE -> coroutineScope { DatabaseClearCoroutine(repository, repository.database) }
            ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                // an empty cached list falls back to the online source
                repository.fetchList(body, offset, ArticleLoader.OFFLINE)
                    .takeIf { !it.data?.readingListItems.isNullOrEmpty() }
                    ?: repository.fetchList(body, offset, ArticleLoader.ONLINE_WITH_FALLBACK)
            }
            ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                // Only null data triggers the OFFLINE retry, so an ONLINE result with an empty
                // list is kept, unlike the branch above, which also rejects empty lists.
                repository.fetchList(body, offset, ArticleLoader.ONLINE)
                    .takeIf { it.data != null }
                    ?: repository.fetchList(
                        body,
                        offset,
                        ArticleLoader.OFFLINE
                    )
            }
            ArticleLoader.ONLINE, ArticleLoader.INITIAL -> {
                // The page position travels as a query parameter, so offset 20 becomes offset=20
                // on an https URL at the host from bffHostProvider.
                val url = HttpUrl.Builder().scheme("https")
                    .host(repository.bffHostProvider.host).addPathSegments("readingListWithPaging")
                    .addQueryParameter("siteName", "medwatch")
                    .addQueryParameter("offset", offset.toString()).build()
                // cacheAllowed is false here; FirstPageCacheCollector saves only the offset-0
                // page, and NoopSuspendFunction supplies no fallback result.
                coroutineScope(
                    NetworkRequestCoroutine(
                        repository, url, Request.Builder(),
                        ReadingListRepository.RequestSpec(ReadingListRepository.HttpMethod.PUT, body),
                        false, FirstPageCacheCollector(repository), NoopSuspendFunction(),
                    )
                )
            }
        }
        // The continuation is resumed after the selected branch finishes.
        continuation.resumeWith(Result.success(result))
    }
}
