package app.frontpage.sync

import app.cache.CacheHit
import app.network.setHeader
import app.network.setQuery
import app.sync.FetchStatus
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.Request
import kotlin.coroutines.resume

class TokenRequestContinuation(
    private val syncer: ReadingListRepository,
    private val missingIds: Set<String>,
    private val continuation: CancellableContinuation<FetchResult>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty set resumes with OK and an empty map, without reading tokens or making a
        // request.
        if (missingIds.isEmpty()) {
            continuation.resume(FetchResult(FetchStatus.OK, emptyMap()))
            return
        }
        val tokens = syncer.authManager.getTokens()
        val cache = syncer.cache
        val tag = syncer.tag()
        val crashlytics = syncer.crashlytics()
        // The CacheHit decoder is needed to serialize the tokens, so any other cache throws before
        // a request is built.
        if (cache !is CacheHit) {
            throw IllegalArgumentException().fillInStackTrace()
        }
        val decoder = cache.decoder
        // Null when there are no tokens or encoding fails; the failure is logged, not rethrown.
        val tokenString = (tokens?.let {
            try {
                decoder.encodeToString(tokens)
            } catch (ex: Exception) {
                JPLog.logCrash(crashlytics, tag, ex, "")
                null
            }
        })
        val urlBuilder = HttpUrl.Builder()
                .scheme("https")
                .host(syncer.baseUrl.host())
                .addPathSegment("frontpageMap")
        // stateIn suspends until the first anonId is emitted, so the query uses a real value
        // rather than a placeholder.
        val anonIdState = syncer.anonIdProvider.anonIdFlow.stateIn(scope)
        setQuery(urlBuilder, "anonId", anonIdState.value.anonId)
        val requestBuilder = Request.Builder()
        // siteName is fixed, and only the missing ids are requested.
        val frontpageMapUrl = FrontpageFetchContinuation.addFrontpageIds(urlBuilder.addQueryParameter("siteName", "medwatch"), missingIds).build()
        setHeader(requestBuilder, "tokens", tokenString)
        val fetchFrontpageSpec = ReadingListRepository.RequestSpec(ReadingListRepository.HttpMethod.GET, null)
        val fetch = coroutineScope {
            FrontpageMapRequest(
                syncer,
                frontpageMapUrl,
                requestBuilder,
                fetchFrontpageSpec,
                false,
                FrontpageMapResponseParser(syncer),
                FrontpageMapFailureMapper()
            ).invoke(this)
        }
        continuation.resume(fetch)
    }
}
