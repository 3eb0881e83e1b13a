/*
 * Two parsers turn a repository request into a FetchResult. parseResponse decodes the body as a
 * string-keyed map of Frontpage, and ParseResponseCoroutine.run decodes it as a list of JobAd.
 * Both call executeRequest and pass non-OK statuses through unparsed. Both require cacheLookup to
 * be a CacheHit, whose json decoder they use. A blank or undecodable body becomes OK with null
 * data. Any other exception is logged with the url and returned as GENERAL_ERROR.
 */
package app.frontpage.sync

import app.serialization.CacheHit
import app.frontpage.sync.ReadingListRepository.RequestSpec
import app.sync.FetchStatus
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.common.JPLog
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun ReadingListRepository.parseResponse(url: HttpUrl, requestBuilder: Request.Builder, requestSpec: RequestSpec, useCache: Boolean): FetchResult<Map<String, Frontpage>> {
    val response = executeRequest(url, requestBuilder, requestSpec, useCache)
    if (response.status != FetchStatus.OK) {
        return FetchResult(response.status, null, response.error)
    }

    return try {
        // Read once before decoding, so every stamped value gets the same time.
        val now = System.currentTimeMillis()
        val hit = cacheLookup
        val payload = response.data?.body
        val reporter = crashlytics
        // Without a CacheHit there is no decoder. The thrown exception lands in the outer catch
        // and becomes GENERAL_ERROR.
        if (hit !is CacheHit) {
            throw IllegalArgumentException().fillInStackTrace()
        }
        // A blank or failing payload yields no data rather than an error
        val parsed: Map<String, Frontpage>? = if (!payload.isNullOrBlank()) {
            try {
                hit.json.decodeFromString<Map<String, Frontpage>>(payload)
            } catch (e: Exception) {
                reporter?.setCustomKey("url", url.toString())
                JPLog.logCrash(reporter, tag, e, "")
                null
            }
        } else {
            null
        }
        // Only map values implementing WhenSavedFromBFFInterface get the time, and null values are
        // skipped. For example, three such frontpages all receive the same value of now.
        when (parsed) {
            is WhenSavedFromBFFInterface -> parsed.whenSavedFromBFF = now
            is Map<*, *> -> parsed.values.filterIsInstance<WhenSavedFromBFFInterface?>().forEach { if (it != null) it.whenSavedFromBFF = now }
        }
        // A result that is OK but has null data is possible here, and fetchWithFallback sends it
        // to nullBlock.
        FetchResult(FetchStatus.OK, parsed)
    } catch (e: Exception) {
        crashlytics?.setCustomKey("url", url.toString())
        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
        FetchResult(FetchStatus.GENERAL_ERROR, null, e)
    }
}

/**
 * Holds one request's inputs and decodes the response as a JobAd list with ListSerializer. Unlike
 * parseResponse, the url may be null.
 */
internal class ParseResponseCoroutine(
    private val repository: ReadingListRepository,
    private val url: HttpUrl?,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val cached: Boolean,
) {
    suspend fun run(): FetchResult<List<JobAd>> {
        val fetch = repository.executeRequest(url, builder, spec, cached)
        if (fetch.status != FetchStatus.OK) return FetchResult(fetch.status, null, fetch.error)

        return try {
            val cacheTimestampMs = System.currentTimeMillis()
            val lookup = repository.cacheLookup
            val jsonContent = fetch.data?.body
            val tag = repository.tag
            val logger = repository.crashlytics

            // Same CacheHit precondition as parseResponse, so a missing decoder ends as
            // GENERAL_ERROR.
            if (lookup !is CacheHit) throw IllegalArgumentException().fillInStackTrace()
            val decoder = lookup.json

            var data: List<JobAd>? = null

            if (!jsonContent.isNullOrBlank()) {
                try {
                    // A decode failure is logged and leaves data null, so the result is still OK.
                    data = decoder.decodeFromString(ListSerializer(JobAd.serializer()), jsonContent)
                } catch (e: Exception) {
                    // The url key is only set when a url was given.
                    url?.let { logger?.setCustomKey("url", it.toString()) }
                    JPLog.logCrash(logger, tag, e, "")
                }
            }

            // Stamp decoded entities with the time they were fetched
            when (data) {
                is WhenSavedFromBFFInterface -> {
                    data.whenSavedFromBFF = cacheTimestampMs
                }
                is Map<*, *> -> {
                    data.values.filterIsInstance<WhenSavedFromBFFInterface>().forEach { abstractEntity ->
                        abstractEntity.whenSavedFromBFF = cacheTimestampMs
                    }
                }
                else -> {}
            }
            // OK with null data covers both a blank body and a failed decode.
            FetchResult(FetchStatus.OK, data)
        } catch (e: Exception) {
            // Anything thrown outside the inner decode, including the CacheHit check, ends here.
            repository.crashlytics?.setCustomKey("url", url.toString())
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }
    }
}
