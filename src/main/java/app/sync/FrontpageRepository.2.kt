package app.sync

import app.auth.FirebaseAuthHelper
import app.config.StartupInitializer
import app.frontpage.sync.FetchResult
import app.frontpage.sync.ReadingListRepository
import app.util.extractAnyServiceId
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps frontpages keyed by id in memory and merges newer versions from bffService into them.
 */
class FrontpageRepository(
    private val fetchRemoteConfigData: StartupInitializer,
    private val firebaseAuthHelper: FirebaseAuthHelper,
    bffService: ReadingListRepository
) : ArticleRepository(bffService) {

    private var frontpageCache = ConcurrentHashMap<String, Frontpage?>()

    /**
     * This repository never serves single articles from a cache lookup.
     */
    override suspend fun getCachedArticle(articleId: String) = null

    private suspend fun syncArticlesFromFrontpage(loaderMode: ArticleLoader, articleId: String) = coroutineScope {
        // Suspends until the IO job calls resume; coroutineScope also waits for that launched job
        // to finish.
        suspendCancellableCoroutine<Unit?> { cont ->
            launch(Dispatchers.IO) {
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $articleId) init."
                )

                // Without a cached frontpage for this id, an empty id set is still passed to
                // getArticleMap.
                val articleIds = frontpageCache[articleId]?.articleIds ?: emptySet()

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $articleId) articleIds: $articleIds."
                )

                val articleMap = bffService.getArticleMap(articleIds, loaderMode).data

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncArticlesFromFrontpage($loaderMode, $articleId) after bffService.getArticleMap($articleIds, $loaderMode)."
                )

                // Merge fetched articles into the cache, keeping the newest version of each
                val result = articleMap?.let { articles ->
                    when {
                        // An empty cache takes the whole fetched map without comparing versions.
                        // Otherwise each entry replaces the cached one only when isNewerThan says
                        // it is newer, and a comparison that throws is logged so the remaining
                        // entries still merge.
                        articleCache.isEmpty() -> articleCache.putAll(articles)
                        else -> articles.forEach { article ->
                            try {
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
                    "syncArticlesFromFrontpage($loaderMode, $articleId) done."
                )

                // Resumes with null when no article map came back, otherwise with Unit.
                cont.resume(result)
            }

            // Cancellation is only logged, and only when it carries a cause.
            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
            }
        }
    }

    override suspend fun fetchArticleMap(loaderMode: ArticleLoader, articleId: String): Article? = coroutineScope {
        // Passes this repository to syncData so the sync works against its caches.
        return@coroutineScope syncData(articleId, this@FrontpageRepository, loaderMode)
    }

    private suspend fun refreshFrontpages(loaderMode: ArticleLoader) = coroutineScope {
        return@coroutineScope bffService.fetchFrontpageMap(loaderMode)
    }


    override suspend fun getServicePage(serviceId: String): ServicePage? = coroutineScope {
        suspendCancellableCoroutine<ServicePage?> { cont ->
            // Fetch on the IO dispatcher
            launch(Dispatchers.IO) {
                // When no service id can be extracted, nothing is fetched and the result is null.
                val result = extractAnyServiceId(serviceId)?.let {
                    bffService.fetchServicePage(
                        it,
                        ArticleLoader.ONLINE_WITH_FALLBACK
                    ).data
                }
                cont.resume(result)
            }
            cont.invokeOnCancellation { cause: Throwable? ->
                cause?.let { JPLog.logCrash(crashlytics, tag, cause.fillInStackTrace()) }
            }
        }
    }

    override suspend fun getFrontpage(articleId: String) : FetchResult<Frontpage>? = coroutineScope {
        suspendCancellableCoroutine<FetchResult<Frontpage>?> { cont ->
            launch(Dispatchers.IO) {
                val result: FetchResult<Frontpage> = run {
                    // A cached frontpage is returned only when it holds articles; an empty one
                    // falls through to a refresh.
                    frontpageCache[articleId]?.let { cfp ->
                        if (!cfp.containsNoArticles() )
                            return@run FetchResult(FetchStatus.CACHE, cfp)
                    }

                    try {
                        // The refresh mode is always OFFLINE_WITH_FALLBACK here, whatever mode
                        // other callers use.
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
                        // Reads the cache after the merge, so a fetched frontpage older than the
                        // cached one yields the cached copy, while status and exception still come
                        // from the fetch.
                        FetchResult(fetched.status, frontpageCache[articleId], fetched.exception)
                    } catch (ex: Exception) {
                        JPLog.logCrash(crashlytics, tag, ex.fillInStackTrace())
                        // Refresh failures are not rethrown; the caller gets GENERAL_ERROR with no
                        // frontpage and the exception.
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

    private suspend fun prefetchFrontpage(loaderMode: ArticleLoader) = coroutineScope {
        suspendCancellableCoroutine<Unit?> { cont ->
            launch(Dispatchers.IO) {
                val result : Unit? = try {
                    // Unlike getFrontpage, this overwrites cached entries without an isNewerThan
                    // check.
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

}
