package app.frontpage.sync

import app.serialization.CacheHit
import app.sync.FetchStatus
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.common.JPLog
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl
import okhttp3.Request

internal class ParseResponseCoroutine(
    private val repository: ReadingListRepository,
    private val url: HttpUrl?,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val cached: Boolean,
) {
    suspend fun run(): FetchResult<List<JobAd>> {
        val fetch = repository.executeRequest(url, builder, spec, cached)
        // A non-OK status is returned as is with its error, and the body is never parsed.
        if (fetch.status != FetchStatus.OK) return FetchResult(fetch.status, null, fetch.error)

        return try {
            // Taken once before decoding, so every entity stamped below shares the same fetch
            // time.
            val cacheTimestampMs = System.currentTimeMillis()
            val lookup = repository.cacheLookup
            // A payload of any other type throws here and ends up as GENERAL_ERROR in the outer
            // catch.
            val payload = fetch.data as ReadingListRepository.ArticleJsonPayload?
            val jsonContent = payload?.body
            val tag = repository.tag
            val logger = repository.crashlytics

            // Without a CacheHit there is no decoder. The throw goes to the outer catch, even when
            // the body is blank.
            if (lookup !is CacheHit) throw IllegalArgumentException().fillInStackTrace()
            val decoder = lookup.json

            var data: List<JobAd>? = null

            // A null or blank body leaves data null but still reports OK.
            if (!jsonContent.isNullOrBlank()) {
                // A decode failure is logged with the URL and leaves data null. The status stays
                // OK.
                try {
                    data = decoder.decodeFromString(ListSerializer(JobAd.serializer()), jsonContent)
                } catch (e: Exception) {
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
            FetchResult(FetchStatus.OK, data)
        } catch (e: Exception) {
            // A null url is recorded as the text "null".
            repository.crashlytics?.setCustomKey("url", url.toString())
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }
    }
}
