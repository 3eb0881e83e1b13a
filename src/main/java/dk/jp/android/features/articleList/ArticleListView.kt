/*
 * A Hilt view model that turns UI requests into suspending calls backed by an article repository,
 * an article-list data provider, an auth manager and a reading-list service. Most loaders start
 * work in viewModelScope on a background dispatcher. They suspend the caller on a cancellable
 * continuation until that work resumes it, and log the cause to Crashlytics when the wait is
 * cancelled with one. getContent and refreshContent share state: getContent records the requested
 * template id and gates loads with an atomic flag, and refreshContent reads that id when it syncs.
 * Companion helpers map section ids and URLs onto the front page, latest news or a slug.
 */
package dk.jp.android.features.articleList

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import base.BaseViewModel
import java.util.concurrent.CancellationException
import app.frontpage.sync.FrontpageState
import app.frontpage.sync.ReadingListRepository
import app.frontpage.sync.GiftStatisticsFetcher
import app.frontpage.sync.GiftedContentCreator
import dk.jp.android.entities.bff.gift.GiftStatistics
import dk.jp.android.entities.bff.gift.GiftedContentCreated
import gift.GiftResultStatus
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import app.sync.ArticleLoader
import app.sync.ArticleRepository2
import app.sync.FetchStatus
import app.util.extractAnySectionId
import app.util.getViewModelName
import app.util.nonBlankOrNull
import dk.jp.android.BuildFlags
import auth.AuthManager
import app.articlelist.data.ArticleDataProvider

@HiltViewModel
class ArticleListView @Inject constructor(
    private val articleListDataGetter: ArticleDataProvider,
    private val dataRepository: ArticleRepository2,
    authManager: AuthManager,
    private val savedStateHandle: SavedStateHandle,
    private val bffService: ReadingListRepository
) : BaseViewModel(authManager) {

    /**
     * Gate for getContent: true means the next call may start a load, getAndSet(false) claims it,
     * and it returns to true after loadArticles finishes or when a new template id is requested.
     */
    private val letsGetContent: AtomicBoolean = atomic(true)
    /**
     * Template id set by the new-list branch of getContent and read as a snapshot by
     * refreshContent; the first-load branch does not set it.
     */
    private val templateId: AtomicRef<String?> = atomic<String?>(null)
    /**
     * Job of the current loadArticles run, cancelled when a newer getContent starts another.
     */
    private var contentJob: Job? = null
    /**
     * Job that switches templateId and re-enters getContent; the next switch cancels it.
     */
    private var templateJob: Job? = null

    /**
     * Resumes with the status and data of the frontpageId entry, both null when getFrontpage
     * returns null; the pair is untyped, so callers must cast.
     */
    suspend fun loadDefaultTemplate(): Pair<*, *> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            viewModelScope.launch(Dispatchers.IO) {
                continuation.resume(dataRepository.getFrontpage(frontpageId).let { it?.status to it?.data })
            }

            // Runs only if the caller's wait is cancelled; a null cause is not logged.
            continuation.invokeOnCancellation { crash ->
                crash?.let {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        this@ArticleListView.getViewModelName(),
                        crash.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * Resumes with (true, template) when fetchArticleListTemplate finds one for the id (42 is
     * looked up as "42"), and (false, null) otherwise.
     */
    suspend fun loadTemplate(id: Int): Pair<*, *> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            viewModelScope.launch(Dispatchers.IO) {
                continuation.resume(dataRepository.fetchArticleListTemplate(id.toString()).let { (it != null) to it })
            }

            continuation.invokeOnCancellation { crash ->
                crash?.let {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        this@ArticleListView.getViewModelName(),
                        crash.fillInStackTrace()
                    )
                }
            }
        }
    }

    val menu: Menu?
        get() = dataRepository.menu
    /**
     * Read from the current access snapshot on every access, not cached.
     */
    val hasGiftAccess: Boolean
        get() = authManager.observeAccessData().value.hasGiftAccess

    fun isLoggedIn(): Boolean = authManager.observeAccessData().value.isLoggedIn

    /** The user may give articles as gifts. */
    fun isAuthorized(): Boolean = hasGiftAccess

    /** The user may keep a reading list. */
    fun hasAccess(): Boolean = authManager.observeAccessData().value.hasReadingListAccess

    /**
     * The continuation is handed to GiftStatisticsFetcher inside a child of this scope; the call
     * returns only when that code resumes it, and the scope also waits for the child to finish.
     */
    suspend fun fetchGiftStatistics(): Pair<GiftResultStatus, GiftStatistics?> = coroutineScope {
        suspendCancellableCoroutine { launch(Dispatchers.IO) { GiftStatisticsFetcher(bffService, it).fetch() } }
    }

    /**
     * Same pattern as fetchGiftStatistics, resumed by GiftedContentCreator for the given article
     * id.
     */
    suspend fun fetchGift(articleId: Int): Pair<GiftResultStatus, GiftedContentCreated?> = coroutineScope {
        suspendCancellableCoroutine { launch(Dispatchers.IO) { GiftedContentCreator(bffService, articleId, it).create() } }
    }

    /**
     * Returns the stored value uncast, or null when the key is absent.
     */
    fun getSavedState(key: String): Any? {
        return savedStateHandle.get<Any?>(key)
    }

    /**
     * Suspends until syncData finishes for the given loader and the current template id, and
     * returns its FetchStatus.
     */
    suspend fun refreshContent(loader: ArticleLoader): FetchStatus = supervisorScope {
        suspendCancellableCoroutine { continuation ->
            viewModelScope.launch(Dispatchers.IO) {
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "refreshContent($loader) initiating."
                )

                // Access rights are refreshed only when online and for loaders other than OFFLINE.
                if (
                    NetworkConnectivityMonitor.instance.isConnected() &&
                    loader !== ArticleLoader.OFFLINE
                ) {
                    // This scope is not tied to viewModelScope, so the refresh is neither awaited
                    // nor cancelled with the view model, and it runs in parallel with the sync
                    // below.
                    CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
                        authManager.refreshAccessRights()
                    }
                }

                // The id is read once, so a getContent switch during the sync does not change the
                // id passed to syncData.
                val currentTemplateId = templateId.value

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "refreshContent($loader) before syncData($loader, $currentTemplateId)."
                )

                val response = dataRepository.syncData(loader, currentTemplateId)

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "refreshContent($loader) result: $response."
                )

                continuation.resume(response)
            }

            continuation.invokeOnCancellation { crash ->
                crash?.let {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        this@ArticleListView.getViewModelName(),
                        crash.fillInStackTrace()
                    )
                }
            }
        }
    }

    fun updateMissingDataFlag() {
        // Data may be missing only when the current list has data.
        getArticlesFlow().value.data?.let {
            savedStateHandle["POSSIBLE_MISSING_DATA"] = true
        } ?: run {
            savedStateHandle["POSSIBLE_MISSING_DATA"] = false
        }
    }

    val syncMethodFlow: StateFlow<ArticleLoader?>
        get() = dataRepository.syncMethodState

    /**
     * Same flow as getArticlesFlow, exposed as a property.
     */
    val dataFlow: StateFlow<FrontpageState>
        get() = getArticlesFlow()

    fun getArticlesFlow(): StateFlow<FrontpageState> {
        return this.articleListDataGetter.articlesFlow()
    }

    /**
     * Returns true only when this call ran a load and loadArticles reported true. It returns false
     * when the requested id is already current and force is false, or when a later call cancels
     * its load.
     */
    suspend fun getContent(requestedId: String? = null, force: Boolean = false): Boolean = supervisorScope {
        // The branch runs on the main dispatcher, and each path resumes the continuation once:
        // with the load result, with false on a no-op, or with false when its job ends by
        // cancellation or failure.
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.Main) {
                val id = templateId.value
                // Worked case: getContent("12") claims the flag and loads "12" without touching
                // templateId. A second getContent("12") during that load finds templateId null,
                // sees a different id and takes the last branch, which cancels the first load (its
                // caller gets false) and reloads.
                if (letsGetContent.getAndSet(false)) {
                    contentJob?.cancel(CancellationException("letsGetContentCoroutineCancelJob, letsGetContent is true, getContent($requestedId, $force)"))
                    // supervisorScope returns at once here because the job belongs to
                    // viewModelScope, not to this scope; it only yields the Job.
                    contentJob = supervisorScope {
                        viewModelScope.launch(Dispatchers.Default) {
                            val loaded = articleListDataGetter.loadArticles(requestedId)
                            // Reset before resuming so the caller can start another load right
                            // away; this line is not reached if the job is cancelled, which is why
                            // the switch branch also resets the flag.
                            letsGetContent.value = true
                            continuation.resume(loaded)
                        }
                    }
                    // Covers cancellation by a later call, so the waiting caller still gets false
                    // instead of waiting forever.
                    contentJob?.invokeOnCompletion { if (it != null && continuation.isActive) continuation.resume(false) }
                } else if (!force && id == requestedId) {
                    continuation.resume(false)
                } else {
                    // New article list! Cancel loading of old article list and load new.
                    contentJob?.cancel(CancellationException("letsGetContentCoroutineCancelJob, force=$force, $id != $requestedId"))
                    templateJob?.cancel(CancellationException("setTemplateIdCoroutineCancelJob, force=$force, $id != $requestedId"))
                    templateJob = supervisorScope {
                        viewModelScope.launch(Dispatchers.Default) {
                            // The flag is reopened so the recursive call takes the first branch
                            // and loads requestedId.
                            letsGetContent.value = true
                            templateId.value = requestedId
                            // The result of the nested call becomes this call's result.
                            continuation.resume(getContent(requestedId, false))
                        }
                    }
                    templateJob?.invokeOnCompletion { if (it != null && continuation.isActive) continuation.resume(false) }
                }

                continuation.invokeOnCancellation { crash ->
                    crash?.let {
                        JPLog.logCrash(
                            Firebase.crashlytics,
                            this@ArticleListView.getViewModelName(),
                            crash.fillInStackTrace()
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These ids differ between premium and free builds, and the normalizers below fall back to
         * one of them.
         */
        val frontpageId: String = if (BuildFlags.isPremium) "frontpage" else "frontpage_free"
        val latestNewsId: String = if (BuildFlags.isPremium) "latestNews" else "latestnews"

        /**
         * Example: "007" becomes "7"; null skips every check and yields frontpageId; an unmatched
         * URL yields its extracted slug if there is one.
         */
        fun normalizeSectionId(sectionId: String?): String {
            // Logic:
            // 1) If sectionId is numeric, map to canonical numeric string.
            // 2) If sectionId is a known front page alias (free/premium/template URL), map to canonical Frontpage id.
            // 3) If sectionId is a known Latest News alias, map to canonical Latest News id.
            // 4) Otherwise, attempt to extract a section/slug from a URL (best-effort).
            // 5) If all else fails, return canonical Frontpage id.
            sectionId?.toIntOrNull()?.let { numericId ->
                return numericId.toString()
            }
            if (isFrontpageId(sectionId)) {
                return frontpageId
            }
            if (isLatestNewsId(sectionId)) {
                return latestNewsId
            }
            return extractSlugFromUrl(sectionId) ?: frontpageId
        }

        /**
         * Returns null for null input or when no id is extracted; otherwise returns the extracted
         * id passed through nonBlankOrNull.
         */
        fun extractSlugFromUrl(sectionId: String?): String? {
            sectionId?.run {
                // Returns an id for section from any URL.
                extractAnySectionId(this)?.let { id ->
                    return id.nonBlankOrNull()
                }
            }
            return null
        }

        /**
         * Only null is replaced; an empty string is returned unchanged.
         */
        fun fallbackToFrontpage(sectionId: String?): String = sectionId ?: frontpageId

        /**
         * Matching is case-insensitive for the free prefix and the template path but exact for
         * frontpageId, so in premium builds "Frontpage" gives false while "FRONTPAGE_FREE_X" gives
         * true.
         */
        fun isFrontpageId(sectionId: String?): Boolean {
            if (sectionId == null)
                return false // Can't be Frontpage if no sectionId
            if (sectionId == frontpageId)
                return true
            if (sectionId.startsWith("frontpage_free", ignoreCase = true))
                return true
            if (sectionId.contains("/template/frontpage/free", ignoreCase = true))
                return true
            return false
        }

        /**
         * The contains check accepts any string that holds "latestnews" in any case, such as
         * "/section/LatestNews/1", and this also covers both build ids.
         */
        fun isLatestNewsId(sectionId: String?): Boolean {
            if (sectionId == null) return false
            if (sectionId == latestNewsId) return true
            if (sectionId.startsWith("latestnews", ignoreCase = true)) return true
            if (sectionId.contains("latestnews", ignoreCase = true)) return true
            return false
        }
    }
}
