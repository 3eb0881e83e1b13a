/*
 * Awaits one article fetch and branches on whether it produced data. With data, the caller's block
 * consumes the map and the fetch result is returned unchanged. Without data, loader supplies a
 * replacement. Either way the outcome resumes the supplied continuation.
 */
package app.frontpage.sync

import app.sync.FetchStatus
import dk.jp.android.entities.capi.article.Article
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import okhttp3.Request
import kotlin.coroutines.resume

internal class SafeRequestContinuation(
    private val repo: ReadingListRepository,
    private val url: HttpUrl,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val useCache: Boolean,
    private val block: suspend (Map<String, Article>) -> Unit,
    private val continuation: CancellableContinuation<FetchResult<Map<String, Article>>>,
    private val loader: suspend () -> FetchResult<Map<String, Article>>?,
) {
    suspend fun run() {
        // coroutineScope makes run wait until the nested fetch job has finished.
        val base = coroutineScope { AwaitFetchContinuation(repo, url, builder, spec, useCache).run(this) }
        val payload = base.data
        val result =
            if (payload == null) {
                try {
                    // A null from loader keeps the failed base result, such as its original error
                    // status.
                    loader.invoke() ?: base
                } catch (e: Exception) {
                    repo.crashlytics?.setCustomKey("url", url.toString())
                    JPLog.logCrash(repo.crashlytics, repo.tag, e.fillInStackTrace())
                    FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                }
            } else {
                try {
                    block(payload)
                } catch (e: Exception) {
                    repo.crashlytics?.setCustomKey("url", url.toString())
                    JPLog.logCrash(repo.crashlytics, repo.tag, e.fillInStackTrace())
                }
                base
            }
        continuation.resume(result)
    }
}
