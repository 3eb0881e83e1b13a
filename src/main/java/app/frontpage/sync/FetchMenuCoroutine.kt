package app.frontpage.sync

import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.common.JPLog
import okhttp3.HttpUrl
import okhttp3.Request
import app.sync.FetchStatus
import app.serialization.CacheHit

/**
 * Performs the request and decodes the response body as a [Menu],
 * stamping `whenSavedFromBFF` on the decoded value (or on the
 * stampable values of a decoded map).
 *
 * A non-OK response is passed on with its status and error. Any
 * failure while handling an OK response is logged and converted to
 * `FetchResult(status = GENERAL_ERROR, data = null, error = e)`.
 */
suspend fun fetchMenu(
    repository: ReadingListRepository,
    url: HttpUrl?,
    builder: Request.Builder,
    spec: ReadingListRepository.RequestSpec,
    useCache: Boolean
): FetchResult<Menu> {
    // Only an OK response is decoded; any other status is passed through below.
    val raw = repository.executeRequest(url, builder, spec, useCache)
    return when (raw.status) {
        FetchStatus.OK -> try {
            // One timestamp is read up front, so every stamped value gets the same time.
            val whenSaved = System.currentTimeMillis()
            val cacheLookup = repository.cacheLookup
            val body = raw.data?.body
            val tagPrefix = repository.tag
            val crashlytics = repository.crashlytics
            // A lookup other than CacheHit throws, and the catch below turns it into
            // GENERAL_ERROR.
            val decoder = when (cacheLookup) {
                is CacheHit -> cacheLookup.json
                else -> throw IllegalArgumentException().fillInStackTrace()
            }
            val result: Any? = if (body == null || body.isBlank()) {
                null
            } else {
                // A body that cannot be parsed yields null data.
                try {
                    decoder.decodeFromString(Menu.serializer(), body)
                } catch (e: Exception) {
                    // The url key is set only when both url and crashlytics are present.
                    if (url != null && crashlytics != null) {
                        crashlytics.setCustomKey("url", url.toString())
                    }
                    JPLog.logCrash(crashlytics, tagPrefix, e, "")
                    null
                }
            }
            // Null and other types are left unstamped; for a map, only its stampable values are
            // stamped.
            when (result) {
                is WhenSavedFromBFFInterface -> result.whenSavedFromBFF = whenSaved
                is Map<*, *> -> result.values
                    .filterIsInstance<WhenSavedFromBFFInterface>()
                    .forEach { it.whenSavedFromBFF = whenSaved }
            }
            FetchResult(status = FetchStatus.OK, data = result as Menu?, error = null)
        } catch (e: Exception) {
            // A null url is recorded as the string "null".
            repository.crashlytics?.setCustomKey("url", url.toString())
            JPLog.logCrash(
                repository.crashlytics, repository.tag, e.fillInStackTrace()
            )
            FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, error = e)
        }
        else -> FetchResult(
            status = raw.status, data = null, error = raw.error
        )
    }
}
