/*
 * Makes one fetch and decides what to return. A result without data goes to the retry fallback. If
 * retry yields null, the original failed result is returned. If retry throws, the exception is
 * logged with the URL and becomes a GENERAL_ERROR result. A result with data is first passed to
 * onData and then returned.
 */
package app.frontpage.sync

import app.sync.FetchStatus
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.common.JPLog
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import okhttp3.Request

internal class FetchWithRetryCoroutine(
    private val repository: ReadingListRepository,
    private val url: HttpUrl?,
    private val builder: Request.Builder,
    private val spec: ReadingListRepository.RequestSpec,
    private val cached: Boolean,
    private val onData: suspend (List<JobAd>) -> Unit,
    private val retry: suspend () -> FetchResult<List<JobAd>>?,
) {
    suspend fun run(): FetchResult<List<JobAd>> {
        // coroutineScope gives FetchCoroutine a scope whose launched IO work must finish before
        // run continues.
        val result = coroutineScope { FetchCoroutine(repository, url, builder, spec, cached).fetch(this) }
        val data = result.data
        if (data == null) {
            return try {
                retry() ?: result
            } catch (e: Exception) {
                repository.crashlytics?.setCustomKey("url", url.toString())
                JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                FetchResult(FetchStatus.GENERAL_ERROR, null, e)
            }
        }
        // A failing data handler is logged, but the fetched result is still returned
        try {
            onData(data)
        } catch (e: Exception) {
            repository.crashlytics?.setCustomKey("url", url.toString())
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
        }
        return result
    }
}
