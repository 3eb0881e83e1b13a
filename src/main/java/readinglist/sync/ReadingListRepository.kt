/*
 * Runs reading-list operations against bffService for the signed-in user and reports each outcome
 * as an AccessState, or as a sync result pushed into the inherited stateFlow(). Every operation
 * has the same shape. A coroutineScope holds a suspendCancellableCoroutine whose block launches an
 * IO child. The child runs guard checks against the connectivity monitor and against authManager's
 * access data and request body, makes one bffService call and resumes the continuation exactly
 * once. The scope waits for that child, so an uncaught exception in it cancels the suspended
 * continuation, which logs the cause to Crashlytics, and the scope then rethrows it to the caller.
 */
package readinglist.sync

import app.frontpage.sync.SyncResult as ReadingListResult
import app.sync.ArticleLoader
import app.util.getLifecycleScope
import auth.AuthManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import readinglist.AccessChecker
import readinglist.AccessState

/**
 * authManager supplies both the access flag and the request body for every call, while bffService
 * does the network work and hands back the AccessState values that the write operations return
 * unchanged.
 */
class ReadingListRepository(
    val authManager: AuthManager,
    private val bffService: app.frontpage.sync.ReadingListRepository
) : AccessChecker() {

    init {
        // Constructing the repository starts a background sync with offset 0 on the application's
        // lifecycle scope.
        getLifecycleScope(JpApplication.context)
            .launch(Dispatchers.Default) { syncReadingList(0, ArticleLoader.ONLINE_WITH_FALLBACK) }
    }

    override fun isSyncEnabled(): Boolean = true

    /**
     * Reads the current value of the access-data flow without waiting, so each call sees whatever
     * access data was last published there and triggers no refresh.
     */
    override fun hasReadingListAccess(): Boolean =
        authManager.observeAccessData().value.hasReadingListAccess

    /**
     * Fetches the page at offset and emits the outcome into stateFlow(), returning Unit in every
     * case. Unlike the other operations it has no connectivity check; mode is passed to fetchList
     * unchanged, as with ONLINE_WITH_FALLBACK from init.
     */
    override suspend fun syncReadingList(offset: Int, mode: ArticleLoader) = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.IO) {
                // Without access nothing is emitted, so stateFlow() keeps whatever it last held
                // rather than receiving a failure.
                if (!hasReadingListAccess()) {
                    continuation.resume(Unit)
                    return@launch
                }

                val accessBody = authManager.requestBody()

                // A missing request body likewise ends the sync silently, with no emit and no
                // failure result.
                if (accessBody == null) {
                    continuation.resume(Unit)
                    return@launch
                }

                // Exceptions from fetchList are caught here and turned into a failure result, so
                // the emit below runs for every fetch that was attempted.
                val readingList = try {
                    val syncResult = bffService.fetchList(accessBody, offset, mode)
                    val status = syncResult.status
                    val page = syncResult.data
                    val error = syncResult.error
                    when {
                        // A page wins over an error when both are present.
                        page != null -> ReadingListResult.success(page)
                        // The fallback failure carries the status in its message, so a result with
                        // neither data nor error still records why it was empty.
                        error != null -> ReadingListResult.failure(error)
                        else -> ReadingListResult.failure(
                            NullPointerException("readingList is null, syncResult: $status").fillInStackTrace()
                        )
                    }
                } catch (e: Exception) {
                    ReadingListResult.failure(e)
                }

                // Emitting before resuming means the suspended caller returns only after the new
                // result has reached stateFlow().
                stateFlow().emit(readingList)
                continuation.resume(Unit)
            }

            // The cause of a cancellation or a failed scope is logged under this class's tag, and
            // a cancellation without a cause logs nothing.
            continuation.invokeOnCancellation { throwable ->
                throwable?.let {
                    JPLog.logCrash(Firebase.crashlytics, tag(), it)
                }
            }
        }
    }

    /**
     * Guards run in a fixed order of connectivity, access, id parsing and request body, and the
     * first one that fails decides the result. For example, itemId "abc" on a connected device
     * with access gives FAILED without any request being sent.
     */
    override suspend fun addToReadingList(itemId: String): AccessState =
        coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    if (!NetworkConnectivityMonitor.instance.isConnected()) {
                        continuation.resume(AccessState.MISSING_INTERNET_CONNECTION)
                        return@launch
                    }

                    if (!hasReadingListAccess()) {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }

                    // The id must parse as an Int. Values such as "12a" or "3000000000", which is
                    // beyond Int range, become null and give FAILED.
                    val articleId = itemId.toIntOrNull() ?: run {
                        continuation.resume(AccessState.FAILED)
                        return@launch
                    }

                    val accessBody = authManager.requestBody() ?: run {
                        continuation.resume(AccessState.FAILED)
                        return@launch
                    }

                    // Exceptions from saveEntry are not caught. They fail the enclosing scope, which
                    // cancels the continuation and rethrows to the caller. The ONLINE loader sends
                    // the PUT that adds the entry.
                    val result = bffService.saveEntry(ArticleLoader.ONLINE, accessBody, articleId)
                    continuation.resume(result)
                }

                continuation.invokeOnCancellation { throwable ->
                    throwable?.let {
                        JPLog.logCrash(Firebase.crashlytics, tag(), it)
                    }
                }
            }
        }

    /**
     * Uses the same guard chain as add, except that a missing request body gives UNAUTHORIZED
     * rather than FAILED.
     */
    override suspend fun removeFromReadingList(itemId: String): AccessState =
        coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    if (!NetworkConnectivityMonitor.instance.isConnected()) {
                        continuation.resume(AccessState.MISSING_INTERNET_CONNECTION)
                        return@launch
                    }

                    if (!hasReadingListAccess()) {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }

                    // Parsing happens before the request body is fetched, so a bad id never
                    // reaches authManager.requestBody().
                    val articleId = itemId.toIntOrNull() ?: run {
                        continuation.resume(AccessState.FAILED)
                        return@launch
                    }

                    val accessBody = authManager.requestBody() ?: run {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }

                    // As in add, an exception from deleteReadingListEntry propagates through the
                    // scope to the caller.
                    val result = bffService.deleteReadingListEntry(articleId, accessBody)

                    continuation.resume(result)
                }

                continuation.invokeOnCancellation { throwable ->
                    throwable?.let {
                        JPLog.logCrash(Firebase.crashlytics, tag(), it)
                    }
                }
            }
        }

    /**
     * No item id is involved, so only connectivity, access and the request body are checked before
     * the result of clearList is returned as it stands.
     */
    override suspend fun clearReadingList(): AccessState =
        coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    if (!NetworkConnectivityMonitor.instance.isConnected()) {
                        continuation.resume(AccessState.MISSING_INTERNET_CONNECTION)
                        return@launch
                    }

                    if (!hasReadingListAccess()) {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }
                    val accessBody = authManager.requestBody() ?: run {
                        continuation.resume(AccessState.FAILED)
                        return@launch
                    }

                    continuation.resume(bffService.clearList(accessBody))
                }

                continuation.invokeOnCancellation { throwable ->
                    throwable?.let {
                        JPLog.logCrash(Firebase.crashlytics, tag(), it)
                    }
                }
            }
        }

    /**
     * Decides emptiness from a fresh ONLINE fetch of the page at offset 0, and returns the answer
     * directly instead of emitting it into stateFlow().
     */
    override suspend fun checkReadingListEmpty(): AccessState =
        coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    if (!NetworkConnectivityMonitor.instance.isConnected()) {
                        continuation.resume(AccessState.MISSING_INTERNET_CONNECTION)
                        return@launch
                    }

                    if (!hasReadingListAccess()) {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }

                    // As in remove, a missing request body here is reported as UNAUTHORIZED.
                    val accessBody = authManager.requestBody() ?: run {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }
                    // The value stays null when the fetch throws, when its data is null, or when
                    // readingListItems is null. All three cases map to FAILED.
                    var isEmpty: Boolean? = null
                    try {
                        // When data is null the let block is skipped, so isEmpty stays null. A
                        // page whose readingListItems is an empty list sets it to true.
                        bffService.fetchList(accessBody, 0, ArticleLoader.ONLINE).data?.let {
                            isEmpty = it.readingListItems?.isEmpty()
                        }
                    } catch (e: Exception) {
                        // The exception is logged and swallowed, so a failing fetch still resumes
                        // with FAILED instead of failing the scope as add and remove do.
                        JPLog.logCrash(Firebase.crashlytics, tag(), e, "")
                    }

                    // The when covers true, false and null, so every path through the try above
                    // resumes exactly once.
                    continuation.resume(
                        when (isEmpty) {
                            true -> AccessState.IS_EMPTY
                            false -> AccessState.IS_NOT_EMPTY
                            null -> AccessState.FAILED
                        }
                    )
                }


                continuation.invokeOnCancellation { throwable ->
                    throwable?.let {
                        JPLog.logCrash(Firebase.crashlytics, tag(), it)
                    }
                }
            }
        }

    /**
     * Reports membership through saveEntry with the OFFLINE loader and returns that AccessState as
     * it comes. An unparsable id or a missing body gives FAILED, as in add.
     */
    override suspend fun containsItem(itemId: String): AccessState =
        coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    if (!NetworkConnectivityMonitor.instance.isConnected()) {
                        continuation.resume(AccessState.MISSING_INTERNET_CONNECTION)
                        return@launch
                    }

                    if (!hasReadingListAccess()) {
                        continuation.resume(AccessState.UNAUTHORIZED)
                        return@launch
                    }

                    // containsItem uses the same Int parsing as add, so "12a" gives FAILED here as
                    // well.
                    val articleId = itemId.toIntOrNull() ?: run {
                        continuation.resume(AccessState.FAILED)
                        return@launch
                    }

                    val accessBody = authManager.requestBody() ?: run {
                        continuation.resume(AccessState.FAILED)
                        return@launch
                    }

                    // Membership as last recorded here: an online save would add the entry.
                    continuation.resume(
                        bffService.saveEntry(ArticleLoader.OFFLINE, accessBody, articleId)
                    )
                }

                // Unlike the checkReadingListEmpty fetch, saveEntry here is not wrapped in a try,
                // so any exception it throws cancels this continuation and is logged by this
                // handler.
                continuation.invokeOnCancellation { throwable ->
                    throwable?.let {
                        JPLog.logCrash(Firebase.crashlytics, tag(), it)
                    }
                }
            }
        }
}
