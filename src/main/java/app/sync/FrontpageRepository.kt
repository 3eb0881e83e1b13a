/*
 * Keeps front pages and their articles in memory and fills them from the backend service held in
 * bffService. They are merged into frontpageCache and articleCache so that a newer version of an
 * entry replaces an older one. The public syncData call runs syncStarter, which checks
 * connectivity, claims the sync priority, awaits a Firebase ID token and prunes old articles in
 * parallel. It then runs syncFrontpagesAndArticles, and on every path it stops the trace and
 * releases the priority. Most fetch methods launch their work on Dispatchers.IO inside
 * suspendCancellableCoroutine, resume with the result and log any cancellation cause. The held
 * menu is read and replaced only on Dispatchers.Main.
 */
package app.sync

import app.firebase.auth.FirebaseAuthHelper
import app.config.StartupInitializer
import app.frontpage.sync.FetchResult
import app.serialization.CacheHit
import app.frontpage.sync.ReadingListRepository
import app.frontpage.sync.PageStoreCoroutine
import app.frontpage.sync.RequestWithRetryCoroutine
import okhttp3.HttpUrl
import okhttp3.Request
import app.util.extractAnyServiceId
import com.google.firebase.Firebase
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.metrics.Trace
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.features.articleList.ArticleListView
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The constructor's service is handed to the ArticleRepository base, and every backend call here
 * goes through it as bffService.
 */
class FrontpageRepository(
    private val fetchRemoteConfigData: StartupInitializer,
    val firebaseAuthHelper: FirebaseAuthHelper,
    bffService: ReadingListRepository
) : ArticleRepository(bffService) {


    /**
     * Keyed by front page id and written from several IO coroutines at once. A ConcurrentHashMap
     * never stores null, so a lookup gives null only for an id that is absent.
     */
    private var frontpageCache = ConcurrentHashMap<String, Frontpage?>()

    suspend fun getCachedArticle(articleId: String) = null

    /**
     * Front page sources have no list templates: every section is a front page.
     */
    override suspend fun fetchArticleListTemplate(sectionId: String): ArticleListTemplate? = null

    /**
     * The caller stays suspended until the IO coroutine resumes it. The result is Unit once
     * fetched articles were merged, or null when fetchEntries returned no data.
     */
    private suspend fun syncArticlesFromFrontpage(loaderMode: ArticleLoader, frontpageId: String) = coroutineScope {
        suspendCancellableCoroutine<Unit?> { cont ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $frontpageId) init."
                )

                // A front page that is not cached yields an empty id set, which is still passed to
                // fetchEntries.
                val articleIds = frontpageCache[frontpageId]?.articleIds ?: emptySet()

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $frontpageId) articleIds: $articleIds."
                )

                val articleMap = bffService.fetchEntries(articleIds, loaderMode).data

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $frontpageId) after bffService.fetchEntries($articleIds, $loaderMode)."
                )

                // Merge fetched articles into the cache, keeping the newest version of each
                val result = articleMap?.let { articles ->
                    when {
                        // An empty cache takes the whole fetched map without comparisons.
                        // Otherwise each entry replaces the cached one only when it is newer, so a
                        // fetched article older than its cached copy is dropped.
                        articleCache.isEmpty() -> articleCache.putAll(articles)
                        else -> articles.forEach { article ->
                            try {
                                // The cached value may be null for a new id. A comparison that
                                // throws is logged, and only that article is skipped while the
                                // loop carries on.
                                if (article.value.isNewerThan(articleCache[article.key]))
                                    articleCache[article.key] = article.value
                            } catch (ex: Exception) {
                                JPLog.logCrash(crashlytics, tag, ex.fillInStackTrace())
                            }
                        }
                    }
                }

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $frontpageId) done."
                )

                cont.resume(result)
            }

            // Cancelling the caller cancels this coroutineScope and its launched child. The
            // callback only logs the cause.
            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
            }
        }
    }

    /**
     * The template id is mapped through fallbackToFrontpage, then handed to the private overload
     * with this repository as owner.
     */
    override suspend fun syncData(loaderMode: ArticleLoader, templateId: String?): FetchStatus = coroutineScope {
        return@coroutineScope syncData(ArticleListView.fallbackToFrontpage(templateId), this@FrontpageRepository, loaderMode)
    }

    private suspend fun refreshFrontpages(loaderMode: ArticleLoader) = coroutineScope {
        // Without a held menu, an empty Menu is passed, so the result depends on what
        // getFrontpageMap does with no entries.
        return@coroutineScope bffService.getFrontpageMap(menu ?: Menu(), loaderMode)
    }


    override suspend fun getServicePage(serviceId: String): ServicePage? = coroutineScope {
        suspendCancellableCoroutine<ServicePage?> { cont ->
            // Fetch on the IO dispatcher
            launch(Dispatchers.IO) {
                // When no service id can be extracted, nothing is fetched and the result is null.
                // The backend's page is stored under its id; without an answer the stored one is used.
                val result = extractAnyServiceId(serviceId)?.let { id ->
                    val url = HttpUrl.Builder().scheme("https").host(bffService.bffHostProvider.host)
                        .addPathSegments("capi/servicePage/$id").build()
                    val spec = ReadingListRepository.RequestSpec(ReadingListRepository.HttpMethod.GET, null)
                    // The request is a GET with no body. The trailing lambda reads the page kept
                    // by loadPages for this id and decodes it with the cache lookup's JSON, and it
                    // reports status CACHE.
                    RequestWithRetryCoroutine(bffService, url, Request.Builder(), spec, false, PageStoreCoroutine(bffService, id)) {
                        bffService.loadPages(setOf(id)).data?.firstOrNull()
                            ?.json?.let { FetchResult(FetchStatus.CACHE, (bffService.cacheLookup as CacheHit).json.decodeFromString<ServicePage>(it)) }
                    }.data
                }
                // The result is null both when no id could be extracted and when neither the
                // request nor the stored page gave data.
                cont.resume(result)
            }
            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, cause.fillInStackTrace()) }
            }
        }
    }

    /**
     * Works cache first. A cached page with articles is returned at once as CACHE; otherwise all
     * front pages are refreshed and the requested one is read back from the cache.
     */
    override suspend fun getFrontpage(frontpageId: String) : FetchResult<Frontpage>? = coroutineScope {
        suspendCancellableCoroutine<FetchResult<Frontpage>?> { cont ->
            launch(Dispatchers.IO) {
                val result: FetchResult<Frontpage> = run {
                    frontpageCache[frontpageId]?.let { cachedFrontpage ->
                        if (!cachedFrontpage.containsNoArticles() )
                            return@run FetchResult(FetchStatus.CACHE, cachedFrontpage)
                    }

                    try {
                        // The refresh always uses OFFLINE_WITH_FALLBACK, whatever loader mode the
                        // caller had.
                        val fetched = refreshFrontpages(ArticleLoader.OFFLINE_WITH_FALLBACK)
                        // Merge fetched frontpages into the cache, keeping the newest version of each
                        fetched.data?.let { frontpages ->
                            when {
                                frontpageCache.isEmpty() -> frontpageCache.putAll(frontpages)
                                else -> frontpages.forEach { frontpage ->
                                    try {
                                        if (frontpage.value.isNewerThan(frontpageCache[frontpage.key]))
                                            frontpageCache[frontpage.key] = frontpage.value
                                    } catch (ex: Exception) {
                                        JPLog.logCrash(crashlytics, tag, ex.fillInStackTrace())
                                    }
                                }
                            }
                        }
                        // The status comes from the fetch, but the data comes from the cache after
                        // merging. If the fetch returned an older copy, the newer cached one is
                        // returned; if the id is absent, data is null even with status OK.
                        FetchResult(fetched.status, frontpageCache[frontpageId], fetched.error)
                    } catch (ex: Exception) {
                        JPLog.logCrash(crashlytics, tag, ex.fillInStackTrace())
                        // Any exception during the refresh or merge becomes GENERAL_ERROR carrying
                        // that exception, with no data.
                        FetchResult(FetchStatus.GENERAL_ERROR, null, ex)
                    }
                }

                cont.resume(result)
            }

            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
            }
        }
    }

    /**
     * Copies every fetched front page over the cached one without the newer-wins check. A failure
     * is logged and resumes with null.
     */
    private suspend fun prefetchFrontpage(loaderMode: ArticleLoader) = coroutineScope {
        suspendCancellableCoroutine<Unit?> { cont ->
            launch(Dispatchers.IO) {
                val result : Unit? = try {
                    refreshFrontpages(loaderMode).data?.let { frontpageCache.putAll(it) }
                } catch (ex: Exception) {
                    JPLog.logCrash(crashlytics, tag, ex.fillInStackTrace())
                    null
                }

                cont.resume(result)
            }

            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
            }
        }
    }

    /**
     * Has the same effect on frontpageCache as prefetchFrontpage: a wholesale putAll, with
     * failures logged and turned into null.
     */
    private suspend fun prefetchArticles(loaderMode: ArticleLoader) = coroutineScope {
        suspendCancellableCoroutine<Unit?> { cont ->
            launch(Dispatchers.IO) {
                val result : Unit? = try {
                    refreshFrontpages(loaderMode).data?.let { frontpageCache.putAll(it) }
                } catch (ex: Exception) {
                    JPLog.logCrash(crashlytics, tag, ex.fillInStackTrace())
                    null
                }

                cont.resume(result)
            }

            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
            }
        }
    }


    /**
     * Uses the held menu, otherwise fetches one. It resumes with getFrontpageMap's result, or with
     * GENERAL_ERROR when no menu can be had or anything throws.
     */
    suspend fun syncFrontpageMap(loader: ArticleLoader): FetchResult<Map<String, Frontpage>> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncFrontpageMap($loader) initialising."
                )
                val result = try {
                    // Use the held menu, otherwise fetch a fresh one.
                    val currentMenu = withContext(Dispatchers.Main) {
                        menu
                    } ?: run {
                        fetchMenu(loader)
                    }
                    // A null menu after fetchMenu becomes GENERAL_ERROR wrapping a
                    // NullPointerException, so nothing is thrown to the caller.
                    currentMenu?.let { bffService.getFrontpageMap(it, loader) } ?: FetchResult(
                        status = FetchStatus.GENERAL_ERROR,
                        data = null,
                        error = NullPointerException("Unable to get the parsedMenuCache")
                    )
                } catch (caughtException: Exception) {
                    JPLog.logCrash(
                        crashlytics = Firebase.crashlytics,
                        tag = tag,
                        throwable = caughtException.fillInStackTrace()
                    )
                    FetchResult(status = FetchStatus.GENERAL_ERROR, data = null, error = caughtException)
                }
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncFrontpageMap($loader) syncResult: ${result.status}."
                )
                continuation.resume(result)
            }
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        tag = tag,
                        throwable = cause.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * The try branch gives the template data and the catch branch gives the value of logCrash, so
     * the type widens to Any?. The caller casts with as? ArticleTemplate, which turns a failure
     * into no template.
     */
    private suspend fun fetchArticleTemplate(
        articleTemplateLoader: ArticleLoader,
    ): Any? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                val result = try {
                    bffService.getArticleTemplate(articleTemplateLoader).data
                } catch (exception: Exception) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        tag = tag,
                        throwable = exception.fillInStackTrace()
                    )
                }
                continuation.resume(result)
            }
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        tag = tag,
                        throwable = cause.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * Fetches a menu and installs it only when it is newer, then resumes with the menu held
     * afterwards. It resumes with null when the fetch has no data or throws.
     */
    private suspend fun fetchMenu(loader: ArticleLoader): Menu? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                val result = try {
                    val newMenu = bffService.getMenu(loader).data
                    newMenu?.let {
                        // Keep the held menu unless the fetched one is newer.
                        withContext(Dispatchers.Main) {
                            // The held menu can be null on the first fetch. The comparison is done
                            // on Main so that the check and the replacement happen together on one
                            // thread.
                            if (it.isNewerThan(menu)) {
                                parsedMenuCache = it
                            }
                            menu
                        }
                    }
                } catch (exception: Exception) {
                    JPLog.logCrash(
                        crashlytics = crashlytics,
                        tag = tag,
                        throwable = exception.fillInStackTrace(),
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
                        tag = tag,
                        throwable = cause.fillInStackTrace()
                    )
                }
            }
        }
    }


    /**
     * Bridges the sync onto a cancellable continuation that syncStarter resumes. Cancellation
     * releases the sync method's priority so that a later sync can claim it.
     */
    private suspend fun syncData(
        key: String,
        owner: FrontpageRepository,
        method: ArticleLoader
    ): FetchStatus {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    syncStarter(
                        key,
                        owner,
                        method,
                        continuation
                    )
                }
                continuation.invokeOnCancellation { cause ->
                    cause?.let {
                        JPLog.logCrash(owner.crashlytics, owner.tag, it.fillInStackTrace())
                    }
                    owner.clearSyncMethod(method)
                }
            }
        }

    }

    private suspend fun CoroutineScope.syncStarter(
        key: String,
        owner: FrontpageRepository,
        method: ArticleLoader,
        continuation: CancellableContinuation<FetchStatus> 
    ) {
        // The normalized id names the front page whose articles get fetched once the front pages
        // are synced.
        val groupName = ArticleListView.normalizeSectionId(key)
        val syncTrace = owner.startSyncTrace(method)
        syncTrace.start()
        // Catches throwables that escape the launched block, such as a failing connectivity check
        // or a non-Exception error. It stops the trace, releases the priority and resumes with
        // GENERAL_ERROR.
        val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            JPLog.logCrash(owner.crashlytics, owner.tag, throwable.fillInStackTrace(), "sync failed: ")
            syncTrace.stop()
            owner.clearSyncMethod(method)
            continuation.resume(FetchStatus.GENERAL_ERROR)
        }
        launch(exceptionHandler + Dispatchers.IO) {
            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) check for connection.")
            // Offline-capable loaders skip this check. A network loader with no connection resumes
            // at once with NO_NET, before any priority is claimed.
            if (method.requiresNetwork() && !NetworkConnectivityMonitor.instance.isConnected()) {
                owner.clearSyncMethod(method)
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.NO_NET.name)
                continuation.resume(FetchStatus.NO_NET)
                return@launch

            }

            val result = try {
                JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) initiated.")

                // Returns false while a sync of equal or higher priority is running. This one then
                // reports IGNORED and does no fetching, though the finally block still runs.
                if (!owner.setSyncMethodIfHigher(method)) {
                    syncTrace.putAttribute("SYNC_RESULT", FetchStatus.IGNORED.name)
                    FetchStatus.IGNORED
                } else {
                    // The token is awaited before any fetch. A network failure here surfaces as
                    // FirebaseNetworkException and is mapped to NO_NET below.
                    owner.firebaseAuthHelper.getIdToken()

                    // Pruning runs as a concurrent child and sees whatever front pages are cached
                    // at that moment, not the ones this sync is about to fetch.
                    launch(Dispatchers.IO) {
                        removeExpiredEntries(method, owner)
                    }
                    JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) got Firebase ID token... and deleted expired data.")
                    withContext(Dispatchers.IO) {
                        syncFrontpagesAndArticles(method, key, owner, groupName, syncTrace)
                    }
                }
            } catch (tx: CancellationException) {
                // A cancellation during the sync is reported as a timeout.
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.TIMEOUT.name)
                JPLog.logCrash(owner.crashlytics, owner.tag, tx.fillInStackTrace())

                FetchStatus.TIMEOUT
            } catch (tx: FirebaseNetworkException) {
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.NO_NET.name)
                JPLog.logCrash(owner.crashlytics, owner.tag, tx.fillInStackTrace())

                FetchStatus.NO_NET
            } catch (t: Exception) {
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.GENERAL_ERROR.name)
                JPLog.logCrash(owner.crashlytics, owner.tag, t.fillInStackTrace())

                FetchStatus.GENERAL_ERROR
            } finally {
                JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) before syncTrace.stop().")
                syncTrace.stop()
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncData($method, $key) before removeCurrentlyPrioritizedSyncMethodIfLowerOrEqualPriority(method)."
                )
                owner.clearSyncMethod(method)
            }

            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) done result: $result.")

            continuation.resume(result)

        }



    }

    /**
     * Drops cached articles that no cached front page lists any more. Offline syncs keep everything,
     * since they can't fetch a replacement.
     */
    private fun removeExpiredEntries(method: ArticleLoader, owner: FrontpageRepository) {
        if (method == ArticleLoader.OFFLINE) return
        // The union of article ids across all cached front pages. A page cached as null adds
        // nothing.
        val listed = owner.frontpageCache.values.flatMap { it?.articleIds ?: emptySet() }.toSet()
        // With no listed ids, such as when the front page cache is empty, nothing is dropped. With
        // pages listing a and b, a cached article c is removed and a and b stay.
        if (listed.isNotEmpty()) owner.articleCache.keys.retainAll(listed)
    }

    /**
     * The sync itself: the menu's front pages, merged into the cache (newer wins), then the
     * articles of the front page shown, and the article template for the article view. Its status
     * is the front page fetch's.
     */
    private suspend fun syncFrontpagesAndArticles(
        method: ArticleLoader,
        key: String,
        owner: FrontpageRepository,
        groupName: String,
        syncTrace: Trace
    ): FetchStatus {
        // The front page map, the template and the article fetch all run in sequence on the
        // caller's IO context.
        val fetched = owner.syncFrontpageMap(method)
        (owner.fetchArticleTemplate(method) as? ArticleTemplate)?.let { owner.templateState.value = it }
        // Each fetched front page replaces the cached one only when it is newer. Ids missing from
        // the fetch keep their cached pages.
        fetched.data?.forEach { (id, frontpage) ->
            if (frontpage.isNewerThan(owner.frontpageCache[id])) owner.frontpageCache[id] = frontpage
        }
        // Articles are fetched only after a successful or cached front page result. An error
        // status skips them and is returned as the sync result.
        if (fetched.status == FetchStatus.OK || fetched.status == FetchStatus.CACHE) {
            owner.syncArticlesFromFrontpage(method, groupName)
        }
        syncTrace.putAttribute("SYNC_RESULT", fetched.status.name)
        return fetched.status
    }

    private suspend fun fetchResult(owner: FrontpageRepository) = coroutineScope {
        owner.menu
    }
}
