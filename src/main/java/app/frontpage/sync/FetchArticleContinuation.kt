/*
 * Runs one request through the repository and, on success, decodes the response body as a map of
 * article keys to articles, stamping each article with the fetch time. The outcome is wrapped in a
 * FetchResult and handed back by resuming the caller's continuation once, at the end of run. The
 * outcome is one of success, request failure or decode failure.
 */
package app.frontpage.sync

import app.serialization.CacheHit
import app.sync.FetchStatus
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.capi.article.Article
import dk.jp.common.JPLog
import kotlinx.serialization.decodeFromString
import kotlinx.coroutines.CancellableContinuation
import okhttp3.HttpUrl
import okhttp3.Request
import kotlin.coroutines.resume

internal class FetchArticleContinuation(
    private val repo: ReadingListRepository,
    private val url: HttpUrl,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val useCache: Boolean,
    private val continuation: CancellableContinuation<FetchResult<Map<String, Article>>>,
) {
    /**
     * Neither branch below catches an exception thrown by executeRequest itself, so such an
     * exception skips the resume.
     */
    suspend fun run() {
        val result =
            repo.executeRequest(url, builder, spec, useCache).let { base ->
                if (base.status != FetchStatus.OK) {
                    // A non-OK request keeps its status and error and carries no data.
                    FetchResult(base.status, null, base.error)
                } else {
                    try {
                        // 1. Record timestamp
                        val timestamp = System.currentTimeMillis()
                        
                        // 2. Access the cache lookup
                        val lookup = repo.cacheLookup

                        // 3. Extract raw JSON
                        val json = base.data?.body

                        // 4. Decode
                        val tag = repo.tag
                        val firebaseCrashlytics = repo.crashlytics

                        // Only a CacheHit lookup supplies the JSON decoder. Any other lookup
                        // throws and ends up in the outer catch as GENERAL_ERROR. A null or blank
                        // body, or one that fails to decode, yields null data while the status
                        // stays OK.
                        val decoded =
                            when (lookup) {
                                is CacheHit -> {
                                    val decoder = lookup.json
                                    if (json != null && json.isNotBlank()) {
                                        try {
                                            // Articles come as a map of String to Article
                                            decoder.decodeFromString<Map<String, Article>>(json)
                                        } catch (e: Exception) {
                                            if (url != null) {
                                                firebaseCrashlytics?.setCustomKey("url", url.toString())
                                            }
                                            // Decode failures are logged with the URL as a custom
                                            // key and are then swallowed.
                                            JPLog.logCrash(firebaseCrashlytics, tag, e, "")
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                }
                                else -> throw IllegalArgumentException()
                            }

                        // 5. Update the saved-from-BFF timestamp in decoded objects
                        if (decoded is WhenSavedFromBFFInterface) {
                            decoded.whenSavedFromBFF = timestamp
                        } else if (decoded is Map<*, *>) {
                            decoded.values.filterIsInstance<WhenSavedFromBFFInterface>().forEach { 
                                it.whenSavedFromBFF = timestamp
                            }
                        }
                        
                        FetchResult(FetchStatus.OK, decoded)
                    } catch (e: Exception) {
                        // 6. Log the failure
                        repo.crashlytics?.setCustomKey("url", url.toString())
                        JPLog.logCrash(repo.crashlytics, repo.tag, e.fillInStackTrace())

                        FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                    }
                }
            }
        continuation.resume(result)
    }
}
