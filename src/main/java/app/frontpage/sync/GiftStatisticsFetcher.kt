/*
 * Asks the gift endpoint for statistics with a PUT that carries the auth manager's request body,
 * and hands the outcome to a suspended caller through the continuation. Connectivity and the body
 * decide the early failures. Otherwise the response code and a JSON decode pick the status, and
 * the decode uses the decoder held by a cache hit. Each branch gives a status, paired with
 * statistics only on success, and resuming the continuation is the final step.
 */
package app.frontpage.sync

import app.serialization.CacheHit
import dk.jp.android.entities.bff.gift.GiftStatistics
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import gift.GiftResultStatus
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Each instance owns one continuation, so fetch should run once per instance, because kotlinx
 * coroutines rejects a second resume.
 */
class GiftStatisticsFetcher(
    private val repository: ReadingListRepository,
    private val continuation: CancellableContinuation<Pair<GiftResultStatus, GiftStatistics?>>,
) {

    suspend fun fetch() {
        val body: RequestBody? = repository.authManager.requestBody()
        val result = when {
            // Connectivity is tested before the body, so an offline device with no body still
            // reports MISSING_INTERNET_CONNECTION, even though requestBody was already called.
            !NetworkConnectivityMonitor.instance.isConnected() -> GiftResultStatus.MISSING_INTERNET_CONNECTION to null
            body == null -> GiftResultStatus.FAILED to null
            else -> {
                val baseUrl = HttpUrl.Builder()
                    .scheme("https")
                    .host(repository.bffHostProvider.host)
                    .addPathSegment("gift")
                    .addQueryParameter("siteName", "medwatch")
                    .build()
                val request = Request.Builder()
                val spec = ReadingListRepository.RequestSpec(
                    method = ReadingListRepository.HttpMethod.PUT,
                    body = body,
                )
                val attemptPayload = repository.executeRequest(baseUrl, request, spec, false)
                // A missing payload and any code other than 200 or 401 both end as FAILED; for
                // example, a 500 gives FAILED to null.
                when (val payload = attemptPayload.data) {
                    null -> GiftResultStatus.FAILED to null
                    else -> when (payload.code) {
                        HttpURLConnection.HTTP_OK -> {
                            val json = payload.body
                            val statistics: GiftStatistics? = try {
                                val lookup = repository.cacheLookup
                                val tag = repository.tag
                                val crashlytics = repository.crashlytics
                                // Only a cache hit carries a decoder; anything else is logged as a failure below
                                if (lookup !is CacheHit) {
                                    throw IllegalArgumentException().fillInStackTrace()
                                }
                                val decoder = lookup.json
                                // A null or blank body skips decoding and yields null, so a 200
                                // with an empty body reports FAILED.
                                if (!json.isNullOrBlank()) {
                                    try {
                                        decoder.decodeFromString<GiftStatistics?>(json)
                                    } catch (e: Exception) {
                                        // The url custom key is set before logging so the crash
                                        // report carries the request address.
                                        crashlytics?.setCustomKey("url", baseUrl.toString())
                                        JPLog.logCrash(crashlytics, tag, e, "")
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                repository.crashlytics?.setCustomKey("url", baseUrl.toString())
                                // fillInStackTrace replaces the caught exception's trace with the
                                // stack at this catch before it is logged.
                                JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace(), "")
                                null
                            }
                            // Because the decode targets a nullable type, a JSON null body also
                            // ends here as FAILED.
                            if (statistics != null) GiftResultStatus.SUCCESSFUL to statistics
                            else GiftResultStatus.FAILED to null
                        }

                        HttpURLConnection.HTTP_UNAUTHORIZED -> GiftResultStatus.UNAUTHORIZED to null
                        else -> GiftResultStatus.FAILED to null
                    }
                }
            }
        }
        continuation.resume(result)
    }
}
