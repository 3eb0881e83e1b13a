package app.frontpage.sync

import app.serialization.CacheHit
import app.frontpage.sync.ReadingListRepository.ArticleJsonPayload
import app.frontpage.sync.ReadingListRepository.RequestSpec
import app.sync.FetchStatus
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Returns a non-OK fetch status unchanged with null data. Otherwise it decodes the payload into a
 * map of Frontpage by key and stamps each entry with the save time.
 */
internal suspend fun ReadingListRepository.parseResponse(url: HttpUrl, requestBuilder: Request.Builder, requestSpec: RequestSpec, forceRefresh: Boolean): FetchResult<Map<String, Frontpage>> {
    val response = executeRequest(url, requestBuilder, requestSpec, forceRefresh)
    if (response.status != FetchStatus.OK) {
        return FetchResult(response.status, null, response.error)
    }

    return try {
        val now = System.currentTimeMillis()
        val hit = cacheLookup
        val payload = (response.data as ArticleJsonPayload?)?.body
        val tag = tag
        val reporter = crashlytics
        // The decoder comes from the CacheHit. Any other lookup result throws here, and the outer
        // catch turns that into GENERAL_ERROR.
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
        // All stamped values share the one `now` taken before decoding. Null map entries are
        // skipped.
        when (parsed) {
            is WhenSavedFromBFFInterface -> parsed.whenSavedFromBFF = now
            is Map<*, *> -> parsed.values.filterIsInstance<WhenSavedFromBFFInterface?>().forEach { if (it != null) it.whenSavedFromBFF = now }
        }
        FetchResult(FetchStatus.OK, parsed)
    } catch (e: Exception) {
        crashlytics?.setCustomKey("url", url.toString())
        JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
        FetchResult(FetchStatus.GENERAL_ERROR, null, e)
    }
}
