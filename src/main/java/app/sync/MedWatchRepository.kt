/*
 * Loads shared articles, the menu and templates from Firestore collections into caches, and wraps
 * callback-style loaders as suspend functions. Each sync method has a WithFallback wrapper: for
 * the two offline loaders it reads Firestore's local cache first, and on any exception it logs the
 * error and repeats the query against the default source. Other loaders go straight to the default
 * source. Empty or wrongly sized results are raised as exceptions, which is what sends the
 * cache-first path on to the default read.
 */
package app.sync

import app.firebase.auth.FirebaseAuthHelper
import app.config.StartupInitializer
import app.firebase.FirebaseProvider
import app.frontpage.sync.FetchResult
import app.frontpage.sync.ReadingListRepository
import app.frontpage.sync.keyFor
import com.google.firebase.firestore.Source
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

class MedWatchRepository(
    val fetchRemoteConfigData: StartupInitializer,
    val firebaseAuthHelper: FirebaseAuthHelper,
    private val firebaseProvider: FirebaseProvider,
    bffService: ReadingListRepository
) : ArticleRepository(bffService) {

    /**
     * Concurrent maps, since the methods below launch work on the Default and IO dispatchers.
     */
    val articleListCache = ConcurrentHashMap<String, ArticleListTemplate>()
    val servicePageCache = ConcurrentHashMap<String, ServicePage>()

    fun getCachedArticleListTemplate(keyPath: String) = lookupArticleListTemplate(keyPath)

    /**
     * Any exception from the lookup is turned into null, so callers see it the same as a cache
     * miss.
     */
    private fun lookupArticleListTemplate(keyPath: String): ArticleListTemplate? =
        try {
            articleListCache[keyPath]

        } catch (e: Exception) {
            null
        }

    /**
     * If the retry against Source.DEFAULT also throws, that exception reaches the caller; nothing
     * catches it here.
     */
    suspend fun syncCommonArticlesWithFallback(loader: ArticleLoader): FetchStatus =
        when (loader) {
            ArticleLoader.OFFLINE, ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                try {
                    getAllCommonArticles(Source.CACHE)
                } catch (t: Exception) {
                    JPLog.logCrash(crashlytics, tag, t.fillInStackTrace())
                    getAllCommonArticles(Source.DEFAULT)
                }
            }

            else -> {
                getAllCommonArticles(Source.DEFAULT)
            }
        }

    private suspend fun getAllCommonArticles(source: Source): FetchStatus {
        val querySnapshot =
            firebaseProvider.firestore.collection("medwatch_articles_common")
                .get(source).await()

        val resultSize = querySnapshot.size()
        // A cache read with no stored documents returns size 0. Throwing here is what makes the
        // fallback caller retry against the server.
        if (resultSize <= 0) {
            throw Exception("getAllCommonArticles($source), resultsize: $resultSize")
        }
        // ArticleSnapshotFlow expands each document, and the merged results are stored under
        // keyFor. Two articles with the same key overwrite each other, and merge order decides
        // which one is kept.
        querySnapshot.asFlow().flatMapMerge { ArticleSnapshotFlow().runSnapshot(it) }.toList().map {
            articleCache.put(it.keyFor, it)
        }
        // Even a Source.DEFAULT read can be served from the local cache when the device is
        // offline. In that case CACHE is reported rather than OK.
        return when (querySnapshot.metadata.isFromCache) {
            true -> FetchStatus.CACHE
            else -> FetchStatus.OK
        }
    }

    private suspend fun syncMenu(source: Source) {
        val querySnapshot = firebaseProvider.firestore.collection("medwatch_menus")
            .get(source).await()

        val resultSize = querySnapshot.size()
        // Exactly one menu document is expected. Zero documents or several both throw, and that
        // triggers the fallback.
        if (resultSize != 1) {
            throw Exception("syncMenu(), resultsize: $resultSize")
        }
        val menu = querySnapshot.firstOrNull()?.toObject(Menu::class.java)
        // Menu handling is switched to the main thread. This function suspends until that block
        // finishes.
        withContext(Dispatchers.Main) {
            MenuSyncCoroutine(this@MedWatchRepository, menu).invoke(this)
        }
    }

    suspend fun syncMenuWithFallback(loader: ArticleLoader) {
        return when (loader) {
            ArticleLoader.OFFLINE, ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                try {
                    syncMenu(Source.CACHE)
                } catch (t: Exception) {
                    JPLog.logCrash(crashlytics, tag, t.fillInStackTrace())
                    syncMenu(Source.DEFAULT)
                }
            }

            else -> {
                syncMenu(Source.DEFAULT)
            }
        }
    }

    // Returns service page templates, article list templates and the article template.
    private suspend fun syncTemplates(source: Source): Triple<List<ServicePage>, List<ArticleListTemplate>, ArticleTemplate?> {
        val querySnapshot = firebaseProvider.firestore.collection("medwatch_templates")
            .get(source).await()

        val resultSize = querySnapshot.size()
        if (resultSize <= 0) {
            throw Exception("syncTemplates(), resultsize: $resultSize")
        }

        // Documents are split by id. The "service_" prefix gives service pages, the id "article"
        // gives the single article template, and every other id is an article list template. For
        // example, ids service_a, article and news yield one page, one template and one list
        // template.
        val servicePages = querySnapshot.filter { documentSnapshot ->
            documentSnapshot.id.startsWith("service_")
        }.asFlow().flatMapMerge { ServicePageFlow().runSuspend(it) }.toList()

        val article = querySnapshot.firstOrNull {
            it.id == "article"
        }?.toObject(ArticleTemplate::class.java)

        // The filter excludes both the service ids and "article", so no document feeds two of the
        // three results.
        val articleListTemplates = querySnapshot.filter { documentSnapshot ->
            !documentSnapshot.id.startsWith("service_") && documentSnapshot.id != "article"
        }.asFlow().let {
            it.flatMapMerge { doc -> ArticleListTemplateFlow().runSuspend(doc) }
                .toList()
        }

        return Triple(servicePages, articleListTemplates, article)
    }

    suspend fun syncTemplatesWithFallback(loader: ArticleLoader): Triple<List<ServicePage>, List<ArticleListTemplate>, ArticleTemplate?> =
        when (loader) {
            ArticleLoader.OFFLINE, ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                try {
                    syncTemplates(Source.CACHE)
                } catch (t: Exception) {
                    JPLog.logCrash(crashlytics, tag, t.fillInStackTrace())
                    syncTemplates(Source.DEFAULT)
                }
            }

            else -> {
                syncTemplates(Source.DEFAULT)
            }
        }

    override suspend fun fetchArticleListTemplate(sectionId: String): ArticleListTemplate? = coroutineScope {
        // The call suspends until ArticleListLoader, running on Default, resumes this
        // continuation. Because the launch is a child of coroutineScope, the function also waits
        // for that job to end.
        suspendCancellableCoroutine {
            launch(Dispatchers.Default) {
                ArticleListLoader(this@MedWatchRepository, it, sectionId).run()
            }
            // This handler runs if the waiting caller is cancelled before the loader resumes it.
            it.invokeOnCancellation(ArticleListErrorHandler(this@MedWatchRepository))
        }
    }


    override suspend fun syncData(loader: ArticleLoader, templateId: String?): FetchStatus = coroutineScope {
        suspendCancellableCoroutine {
            launch {
                // Calling toString on a null templateId passes the text "null", not null.
                SyncLauncherCoroutine(this@MedWatchRepository, loader, it, templateId.toString()).invoke(this)
            }
            it.invokeOnCancellation(SyncCompletionCallback(this@MedWatchRepository, loader))
        }
    }

    override suspend fun getServicePage(serviceId: String): ServicePage? = coroutineScope {
        suspendCancellableCoroutine {
            // The exception handler and the IO dispatcher are combined into one context. The
            // handler receives serviceId and the continuation as well.
            launch(
                ServicePageExceptionHandler(
                    this@MedWatchRepository,
                    serviceId,
                    it
                ) + Dispatchers.IO
            ) {
                ServicePageLoader(this@MedWatchRepository, serviceId, it).run()
            }
            it.invokeOnCancellation(ServicePageErrorHandler(this@MedWatchRepository))
        }
    }

    /**
     * Always reports IGNORED with no frontpage and makes no Firestore call.
     */
    override suspend fun getFrontpage(frontpageId: String): FetchResult<Frontpage>? = FetchResult(FetchStatus.IGNORED, null)
}
