/*
 * Asks the repository to run a DELETE for the reading list against the host its host provider
 * gives. The HTTP status becomes an access state, which resumes the waiting continuation. On
 * success, the local reading-list tables are cleared in a separately launched coroutine, so the
 * caller resumes without waiting for that cleanup.
 */
package app.frontpage.sync

import java.net.HttpURLConnection
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import readinglist.AccessState

class DeleteRequestCoroutine constructor(
    private val repository: ReadingListRepository,
    private val body: RequestBody,
    private val cont: CancellableContinuation<AccessState>,
) {
    suspend fun run(externalScope: CoroutineScope) {
        val url = HttpUrl.Builder()
                .scheme("https")
                .host(repository.bffHostProvider.host)
                .addPathSegment("readingList")
                .addQueryParameter("siteName", "medwatch")
                .build()

        val request = Request.Builder()
        val result = repository.executeRequest(url, request, ReadingListRepository.RequestSpec(ReadingListRepository.HttpMethod.DELETE, body), false)

        // Null response data gives FAILED. Otherwise 204 gives CLEARED, 401 gives UNAUTHORIZED,
        // and any other code gives FAILED.
        val state = result.data?.run {
            when (code) {
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    externalScope.launch(Dispatchers.IO) {
                        ClearLocalCoroutine(repository).run()
                    }
                    AccessState.CLEARED
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> AccessState.UNAUTHORIZED
                else -> AccessState.FAILED
            }
        } ?: AccessState.FAILED
        cont.resume(state)
    }
}
