package app.sync

import app.frontpage.sync.BFFService
import app.frontpage.sync.FetchResult
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

open class FrontpageRepository(
    private val bffService: BFFService,
    private val articleTemplateMapper: ArticleTemplateMapper,
) {
    /**
     * Read and written only on Dispatchers.Main within this class, so the IO workers below never
     * interleave a check and a write of it.
     */
    var menu: Menu? = null
    private val crashlytics = Firebase.crashlytics
    private val tag = this::class.java.name

    /**
     * Fetch and parse failures are returned as GENERAL_ERROR results instead of thrown. The work
     * runs as a child of this scope, so cancelling the caller also cancels it.
     */
    suspend fun syncFrontpageMap(articleTemplateLoader: ArticleTemplateLoader): FetchResult = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncFrontpageMap($articleTemplateLoader) initialising."
                )
                val result = try {
                    // Use the held menu, otherwise fetch a fresh one.
                    val currentMenu = withContext(Dispatchers.Main) {
                        menu
                    } ?: run {
                        fetchMenu(articleTemplateLoader)
                    }
                    // Null here means no menu was held and the fetch failed or returned no data,
                    // which is reported as GENERAL_ERROR rather than thrown.
                    currentMenu?.let { bffService.parseMenu(it, articleTemplateLoader) } ?: FetchResult(
                        status = FetchStatus.GENERAL_ERROR,
                        data = null,
                        exception = NullPointerException("Unable to get the parsedMenuCache")
                    )
                } catch (caughtException: Exception) {
                    JPLog.logCrash(
                        crashlytics = Firebase.crashlytics,
                        TAG = tag,
                        e = caughtException.fillInStackTrace()
                    )
                    FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, exception = caughtException)
                }
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncFrontpageMap($articleTemplateLoader) syncResult: ${result.status}."
                )
                continuation.resume(result)
            }
            // This handler only logs the cause. Stopping the launched work is left to the
            // enclosing scope.
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        TAG = tag,
                        e = cause.fillInStackTrace()
                    )
                }
            }
        }
    }

    private suspend fun fetchArticleTemplate(
        articleTemplateLoader: ArticleTemplateLoader,
    ): Any? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                val result = try {
                    bffService.fetchArticleTemplate(articleTemplateLoader).data
                        ?.let { articleTemplateMapper.map(it) }
                } catch (ccr: Exception) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        TAG = tag,
                        e = ccr.fillInStackTrace()
                    )
                }
                continuation.resume(result)
            }
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        TAG = tag,
                        e = cause.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * Returns whichever menu is held after the fetch, so a fetched menu that is not newer yields
     * the existing one. Returns null when the service gives no data or throws.
     */
    private suspend fun fetchMenu(articleTemplateLoader: ArticleTemplateLoader): Menu? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                val result = try {
                    val newMenu = bffService.fetchMenu(articleTemplateLoader).data
                    newMenu?.let {
                        // Keep the held menu unless the fetched one is newer.
                        withContext(Dispatchers.Main) {
                            // The comparison and the assignment run together on the main
                            // dispatcher, so overlapping fetches cannot both pass the check
                            // against a stale menu.
                            if (it.isNewerThan(menu)) {
                                menu = it
                            }
                            menu
                        }
                    }
                } catch (exception: Exception) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        TAG = tag,
                        e = exception.fillInStackTrace(),
                        message = ""
                    )
                    null
                }
                continuation.resume(result)
            }
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        TAG = tag,
                        e = cause.fillInStackTrace()
                    )
                }
            }
        }
    }
}
