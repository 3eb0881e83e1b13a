package app.frontpage.sync

import app.sync.ArticleLoader
import app.sync.FetchStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request

class ReadingListRepository {
    private companion object {
        const val TAG = "SYNC_DEBUG_LOG"
    }
    val crashlytics: FirebaseCrashlytics? = FirebaseCrashlytics.getInstance()
    private val apiHost = ConfigManager().getApiHost(this)

    suspend fun getMenu(loader: ArticleLoader): FetchResult = coroutineScope {
        suspendCancellableCoroutine { menuContinuation: CancellableContinuation<FetchResult> ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(TAG, "getMenu($loader) initialising.")

                val result = when (loader) {
                    ArticleLoader.ONLINE,
                    ArticleLoader.INITIAL -> getMenuOnline()
                    // Fallback loaders recurse into getMenu with ONLINE or OFFLINE only, and those
                    // never recurse, so there are at most two fetches. A null data result is what
                    // triggers the second source.
                    ArticleLoader.ONLINE_WITH_FALLBACK,
                    ArticleLoader.AUTOMATIC -> getMenu(ArticleLoader.ONLINE).let { onlineResult ->
                        if (onlineResult.data != null) { // We got valid menu JSON from the server
                            onlineResult  // We can use the online result
                        } else {
                            // We didn't get valid JSON from the server, so try the offline DB
                            getMenu(ArticleLoader.OFFLINE)
                        }
                    }
                    ArticleLoader.OFFLINE -> getMenuOfflineFromDb(database)
                    ArticleLoader.OFFLINE_WITH_FALLBACK -> getMenu(ArticleLoader.OFFLINE).let { offlineResult ->
                        if (offlineResult.data != null) { // We found a valid menu in the DB
                            offlineResult  // We can use the offline result
                        } else {
                            // There is no menu in the DB, so try the server
                            getMenu(ArticleLoader.ONLINE)
                        }
                    }
                }

                JPLog.logDebug(TAG, "getMenu($loader) syncResult: ${result.status}, result isNull: ${result.data == null}.")
                menuContinuation.resume(result)
            }
            // Registered after launch; the handler only logs and does not stop the launched work.
            menuContinuation.invokeOnCancellation(LogError(this@ReadingListRepository))
        }
    }

    /**
     * Get the menu from an online capi menu endpoint. A fetched menu is passed on to storeMenu.
     */
    private suspend fun getMenuOnline(): FetchResult {
        val urlBuilder = HttpUrl.Builder().scheme("https").host(apiHost.value).addPathSegments("capi/menu")
            .addQueryParameter("siteName", "examplesite")
        val urlStyle = urlBuilder.build()
        val onSuccess: suspend (Menu) -> Unit = { menu -> storeMenu(menu) }
        val onFailure: suspend () -> FetchResult? = { null }
        val requestBuilder = Request.Builder()
        val requestSpec = RequestSpec(HttpMethod.GET, null)

        return coroutineScope {
            suspendCancellableCoroutine { fetchMenu: CancellableContinuation<FetchResult> ->
                launch(Dispatchers.IO) {
                    // Suspends until executeRequest resumes the inner continuation with its
                    // result.
                    var fetchResult = coroutineScope {
                        suspendCancellableCoroutine { request: CancellableContinuation<FetchResult> ->
                            launch(Dispatchers.IO) {
                                executeRequest(urlStyle, requestBuilder, requestSpec, false, request)
                            }
                            request.invokeOnCancellation(LogError(this@ReadingListRepository))
                        }
                    }
                    val data = fetchResult.data
                    // onFailure currently returns null, so the empty fetch result is kept and
                    // passed on unchanged.
                    if (data == null) {
                        try {
                            // A non-null fallback result replaces the empty one
                            onFailure()?.let { fetchResult = it }
                        } catch (e: Exception) {
                            crashlytics?.setCustomKey("url", urlStyle.toString())
                            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                            // Only an exception thrown by the fallback turns the result into
                            // GENERAL_ERROR carrying that exception.
                            fetchResult = FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                        }
                    } else {
                        try {
                            // A failure while storing is logged but does not change the result, so
                            // the caller still gets the fetched menu.
                            onSuccess(data as Menu)
                        } catch (e: Exception) {
                            crashlytics?.setCustomKey("url", urlStyle.toString())
                            JPLog.logCrash(crashlytics, tag, e.fillInStackTrace())
                        }
                    }
                    // Every branch above reaches this single resume, so the continuation is
                    // resumed exactly once.
                    fetchMenu.resume(fetchResult)
                }
                fetchMenu.invokeOnCancellation(LogError(this@ReadingListRepository))
            }
        }
    }

    // Logs the cause, if any, when a continuation is cancelled.
    private class LogError(private val repository: ReadingListRepository) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            cause?.let {
                JPLog.logCrash(repository.crashlytics, repository.tag, it.fillInStackTrace())
            }
        }
    }
}
