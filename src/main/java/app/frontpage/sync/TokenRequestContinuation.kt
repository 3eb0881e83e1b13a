/*
 * Fetches a set of frontpage ids from the network and resumes the given continuation with the
 * resulting FetchResult. It reads the auth tokens and serializes them with the cached Json
 * instance. It then builds the frontpageMap URL with anonId, siteName and one frontpageId per id.
 * Finally it passes the request to the repository's fetchFrontpage, with syncFrontpages as the
 * handler.
 */
package app.frontpage.sync

import app.network.addOptionalHeader
import app.serialization.CacheHit
import app.sync.FetchStatus
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import dk.jp.android.entities.frapi.frontpage.Frontpage
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.Request
import kotlin.coroutines.resume

class TokenRequestContinuation(
    private val syncer: ReadingListRepository,
    private val missingIds: Set<String>,
    private val continuation: CancellableContinuation<FetchResult<Map<String, Frontpage>>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty set resumes with OK and an empty map without building any request.
        if (missingIds.isEmpty()) {
            continuation.resume(FetchResult(FetchStatus.OK, emptyMap()))
            return
        }
        val tokens = syncer.authManager.getTokens()
        val cache = syncer.cacheLookup
        val tag = syncer.tag
        val crashlytics = syncer.crashlytics
        // The Json encoder is taken only from a cache hit. Any other lookup result throws here
        // instead of resuming.
        if (cache !is CacheHit) {
            throw IllegalArgumentException().fillInStackTrace()
        }
        val json = cache.json
        // tokenString is null when there are no tokens or when encoding them fails. A failure is
        // logged, not rethrown.
        val tokenString = (tokens?.let {
            try {
                json.encodeToString(tokens)
            } catch (ex: Exception) {
                JPLog.logCrash(crashlytics, tag, ex, "")
                null
            }
        })
        val urlBuilder = HttpUrl.Builder()
                .scheme("https")
                .host(syncer.bffHostProvider.host)
                .addPathSegment("frontpageMap")
        // The anonymous id is the first one the consent status gives; without personalisation
        // consent that is the placeholder id.
        val anonId = syncer.deviceInfo.getConsentStatus().first().identifier
        urlBuilder.setQueryParameter("anonId", anonId)
        val requestBuilder = Request.Builder()
        val frontpageMapUrl = FrontpageFetchContinuation.addFrontpageIds(urlBuilder.addQueryParameter("siteName", "medwatch"), missingIds).build()
        requestBuilder.addOptionalHeader("tokens", tokenString)
        val fetchFrontpageSpec = ReadingListRepository.RequestSpec(ReadingListRepository.HttpMethod.GET, null)
        // coroutineScope does not return until every child that fetchFrontpage launches in it has
        // finished.
        val fetch = coroutineScope {
            syncer.fetchFrontpage(
                frontpageMapUrl,
                requestBuilder,
                fetchFrontpageSpec,
                syncer::syncFrontpages,
                { null },
                false,
                this
            )
        }
        continuation.resume(fetch)
    }
}
