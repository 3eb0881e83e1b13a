/*
 * Shows one section's article list in a RecyclerView with swipe-to-refresh, sticky headers and an
 * error sheet with a retry action. A section is chosen through handleSectionSelected or restored
 * by restoreState, which fills sectionUrl, sectionType and sectionTitle. refreshContent then asks
 * the activity's view model for that section's content, and loadArticleList starts a sync through
 * the activity. Both feed the view model's dataFlow and syncMethodFlow, which onViewCreated
 * collects while the view is STARTED and renders through handleUpdatedArticleListPackage.
 * onDestroyView writes savedState, and the next onCreateView reads it back, so section and scroll
 * position survive a view being recreated.
 */
package dk.jp.android.features.articleList

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import articlelist.ArticleListAdapter
import articlelist.ArticleRecyclerAdapter
import articles.SectionChangeType
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import databinding.ArticleListFragmentBinding
import dk.jp.android.entities.LastTracked
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.articleList.stickyHeader.Refreshable
import dk.jp.android.features.articleList.stickyHeader.StickyHeaderInterface
import dk.jp.android.features.articleList.stickyHeader.StickyHeaderItemDecoration
import dk.jp.android.features.drawerMenu.DrawerMenuFragment.SectionSelectionListener
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.frontpage.model.ArticleListFrontpage
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.R.color as ColorResources
import app.frontpage.sync.SyncResult as Resource
import app.sync.FetchStatus as FetchResult
import app.sync.ArticleLoader as SyncMethod
import app.util.AutomaticSync
import app.util.AnalyticsFacade as JPTracking
import app.util.getFragmentSimpleName
import app.util.setRefreshing
import app.util.setMissingInternetUniversal
import app.util.setTechnicalErrorUniversal
import app.util.showTechnicalErrorRetrySheet
import app.util.stopRefreshing
import app.util.fadeIn
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Handles handleSectionSelected itself and forwards every other drawer callback to
 * articleListActivity; Refreshable supplies resetStickyHeader.
 */
@AndroidEntryPoint(BaseFragment::class)
class ArticleListFragment: Hilt_ArticleListFragment(), SectionSelectionListener, Refreshable {

    /**
     * Injected, but trackSection checks isInitialized before use, so page views are skipped rather
     * than crashing if injection has not happened.
     */
    @Inject lateinit var jpTracking: JPTracking
    /**
     * Set by selectSection or restoreState and passed to updateToolbar; it is the fallback when
     * the loaded data has no title.
     */
    private var sectionTitle: String? = null
    /**
     * Set in onCreateView and cleared only in onDestroy, not in onDestroyView, so onDestroy can
     * still detach the adapter; every other use goes through binding?.
     */
    private var binding: ArticleListFragmentBinding? = null
    private var sectionType: String? = null
    /**
     * Created in onCreateView for each new RecyclerView; resetStickyHeader checks isInitialized
     * because Refreshable callers may reach it before any view exists.
     */
    private lateinit var stickyHeaderItemDecoration: StickyHeaderItemDecoration

    /**
     * One adapter per fragment instance; it outlives each view, is reattached in every
     * onCreateView and is reset only in onDestroy.
     */
    private val adapter: ArticleRecyclerAdapter = ArticleListAdapter()
    /**
     * Atomic so onResume's compareAndSet consumes a pending refresh exactly once per time the flag
     * is set.
     */
    private val refreshFlag = atomic(false)
    /**
     * Bundle.EMPTY marks that no view has been destroyed yet; restoreState compares against it by
     * reference and skips restoring in that case.
     */
    private var savedState: Bundle = Bundle.EMPTY
    /**
     * Null means no section was chosen; getSectionUrl then falls back to the front page id, and
     * handleSectionSelected uses null to skip the refresh spinner on the first selection.
     */
    private val sectionUrl: MutableStateFlow<String?> = MutableStateFlow(null)
    /**
     * Hash and time of the last sent page view; both null means nothing has been tracked yet.
     */
    private val lastTracked = MutableStateFlow(LastTracked(null, null))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag makes the first onResume after creation load content once. handleSectionSelected
        // also sets it when no activity is available, so that refresh waits for the next onResume.
        refreshFlag.value = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment returns the root and the framework attaches
        // it.
        val binding = ArticleListFragmentBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.apply {
            swipeContainer.apply {
                // The list starts invisible; only a SUCCESS that leaves the adapter non-empty
                // calls fadeIn.
                alpha = 0f
                setColorSchemeResources(ColorResources.colorPrimary)
            }
            recyclerView.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@ArticleListFragment.adapter
                // The cast throws ClassCastException if the adapter does not implement
                // StickyHeaderInterface.
                stickyHeaderItemDecoration = StickyHeaderItemDecoration(
                    WeakReference(this),
                    this@ArticleListFragment.adapter as StickyHeaderInterface
                )
                addItemDecoration(stickyHeaderItemDecoration)
            }
            // Retry first runs an online-with-fallback sync, then re-selects the current section
            // with the forcing type, which clears the list and calls refreshContent(true).
            constraintEmptyContent.showTechnicalErrorRetrySheet(
                descriptionRes = AppStringResources.bottom_sheet_dialog_fragment_technical_error_universal,
                tryAgain = {
                    withContext(Dispatchers.Main) {
                        // The sync result is only logged; what is shown comes from the dataFlow
                        // collector.
                        val result = loadArticleList(SyncMethod.ONLINE_WITH_FALLBACK)
                        JPLog.logDebug("SYNC_DEBUG_LOG",
                            "constraintEmptyContent.setTechnicalErrorResources() syncResult: $result")
                        // The forcing change type makes handleSectionSelected proceed even though
                        // the URL equals the current one.
                        handleSectionSelected(
                            SectionsItem(url = getSectionUrl()),
                            SectionChangeType.FORCE_EVEN_IF_SAME_AND_RESTART_CONTENT
                        )
                    }
                }
            )

            // The spinner is not stopped here; the syncMethodFlow collector turns it off when the
            // sync method no longer shows a loading indicator.
            swipeContainer.setOnRefreshListener {
                refreshFromSwipe()
            }
            // Runs after the adapter and decoration are set, so the saved layout manager state
            // applies to the new RecyclerView and the section fields are back before the toolbar
            // update below.
            restoreState()
        }
        // Launched so the toolbar is updated with the values restoreState has just put back.
        lifecycleScope.launch(Dispatchers.Main) {
            articleListActivity?.updateToolbar(sectionTitle, isDefaultSection(), sectionType)
        }
        // The decoration exists now, so this both resets it and emits false to the adapter's
        // header-shown flow.
        resetStickyHeader()

        return binding.root
    }

    override fun onDestroy() {
        // Detaches the reused adapter and layout manager from the last RecyclerView before the
        // binding is dropped.
        binding?.apply {
            swipeContainer.setOnRefreshListener(null)
            recyclerView.apply {
                (adapter as? ArticleListAdapter)?.reset()
                adapter = null
                layoutManager = null
            }
        }
        binding = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Replaces the EMPTY sentinel with a fresh Bundle; restoreState reads the same four keys
        // in the next onCreateView.
        savedState = Bundle().apply {
            putParcelable("LAYOUT_MANAGER_STATE_KEY",
                binding?.recyclerView?.layoutManager?.onSaveInstanceState())
            // getSectionUrl stores the front page id when no section was chosen, so a restored
            // sectionUrl is non-null after this.
            putString("CURRENT_SECTION_URL_KEY", getSectionUrl())
            putString("CURRENT_SECTION_MENU_ITEM_TYPE_KEY", sectionType)
            putString("SECTION_TITLE_KEY", sectionTitle)
        }
        // Only the swipe listener is removed here; the binding stays until onDestroy.
        binding?.swipeContainer?.setOnRefreshListener(null)
        articleListActivity?.clearServiceReference()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Records the missing-data state that onResume later reads back as
        // "POSSIBLE_MISSING_DATA".
        articleListView()?.updateMissingDataFlag()
        (adapter as? ArticleListAdapter)?.pause()
    }

    override fun onResume() {
        super.onResume()
        // True after onCreate, or after handleSectionSelected ran without an activity; the swap to
        // false makes the load run once, with sectionChanged set.
        if (refreshFlag.compareAndSet(true, false)) {
            refreshContent(true)
        }
        // Without an activity the state is only logged to Crashlytics and the missing-data check,
        // automatic sync and adapter reload are all skipped.
        if (articleListActivity == null) {
            JPLog.logCrash(
                Firebase.crashlytics, this@ArticleListFragment.getFragmentSimpleName(),
                IllegalStateException("onResume(), articleListActivity is null").fillInStackTrace())
        } else {
           articleListView().also {
               if (it == null) {
                   JPLog.logCrash(
                       Firebase.crashlytics, this@ArticleListFragment.getFragmentSimpleName(),
                       IllegalStateException("onResume(), getViewModel() is null").fillInStackTrace())
               } else {
                   // Comparing true to the nullable Boolean treats a missing entry like false.
                   if (true == it.getSavedState("POSSIBLE_MISSING_DATA") as Boolean?) {
                       // Loads offline-first only when data may be missing and the view model
                       // currently holds no data.
                       if (it.dataFlow.value.data == null) {
                           lifecycleScope.launch(Dispatchers.Main) {
                               JPLog.logDebug("SYNC_DEBUG_LOG",
                                   "onResume(), before attachViewModelObserversAndRefreshData(SyncMethod.OFFLINE_WITH_FALLBACK)")
                               val result = loadArticleList(SyncMethod.OFFLINE_WITH_FALLBACK)
                               JPLog.logDebug("SYNC_DEBUG_LOG",
                                   "onResume(), after attachViewModelObserversAndRefreshData(SyncMethod.OFFLINE_WITH_FALLBACK): $result")
                           }
                       }
                   }
               }
           }
            // Uses a new scope instead of lifecycleScope, so leaving the fragment does not cancel
            // this automatic sync.
            if (AutomaticSync.shouldSync()) {
                CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                    JPLog.logDebug("SYNC_DEBUG_LOG",
                        "onResume(), before attachViewModelObserversAndRefreshData(SyncMethod.AUTOMATIC)")
                    val result = loadArticleList(SyncMethod.AUTOMATIC)
                    JPLog.logDebug("SYNC_DEBUG_LOG",
                        "onResume(), after attachViewModelObserversAndRefreshData(SyncMethod.AUTOMATIC): $result")
                }
            }
            // Reloads on every resume that has an activity, whether or not a sync was started.
            adapter.reload()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        articleListView().also {
            if (it == null) {
                JPLog.logCrash(Firebase.crashlytics, tag,
                    IllegalStateException("The ArticleListViewModel is null"))
            } else {
                // Collection is tied to the view's lifecycle; repeatOnLifecycle cancels both
                // collectors at STOPPED and restarts them at the next STARTED.
                with(viewLifecycleOwner) {
                    lifecycleScope.launch {
                        repeatOnLifecycle(Lifecycle.State.STARTED) {
                            launch {
                                // Each emission is rendered fully before the next is taken,
                                // because handleUpdatedArticleListPackage suspends until its
                                // main-thread work is done.
                                it.dataFlow.collect { resourceList ->
                                    binding?.handleUpdatedArticleListPackage(resourceList)
                                }
                            }
                            launch {
                                // A null sync method, or one without a loading indicator, stops
                                // the spinner and re-enables swiping; otherwise the spinner is
                                // shown.
                                it.syncMethodFlow.collect { syncMethod ->
                                    launch(Dispatchers.Main) {
                                        binding?.apply {
                                            if (syncMethod != null && syncMethod.showsLoadingIndicator()) {
                                                swipeContainer.isRefreshing = true
                                            } else {
                                                swipeContainer.isRefreshing = false
                                                swipeContainer.isEnabled = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Shows the received article list, or the error content when loading failed or nothing was returned.
    private suspend fun ArticleListFragmentBinding.handleUpdatedArticleListPackage(resourceList: Resource<ArticleListFrontpage>) {
        // coroutineScope plus the suspendCancellableCoroutine calls below make the caller wait
        // until the launched main-thread UI work has resumed the continuation.
        coroutineScope {
            // Shows the offline or the technical error content depending on connectivity, hides
            // list and progress, and reports the status, data state and reason to Crashlytics.
            suspend fun handleError(reason: String? = null) {
                coroutineScope {
                    suspendCancellableCoroutine<Unit> { continuation ->
                        launch(Dispatchers.Main) {
                            if (!NetworkConnectivityMonitor.instance.isConnected()) {
                                constraintEmptyContent.setMissingInternetUniversal()
                            } else {
                                constraintEmptyContent.setTechnicalErrorUniversal()
                            }
                            articleListActivity?.updateToolbar(null, true)
                            recyclerView.visibility = View.GONE
                            errorContainer.visibility = View.VISIBLE
                            progressBar.visibility = View.GONE
                            val crashlytics = Firebase.crashlytics
                            if (reason != null) {
                                crashlytics.setCustomKey("ArticleListFragment_handleError_reason", reason)
                            }
                            crashlytics.setCustomKey("ArticleListFragment_handleError_Resource.Status",
                                resourceList.status.name)
                            // Example: a SUCCESS whose map is empty reaches here with reason
                            // "articleListAdapter is empty", and the key reads
                            // "resourceList.data.articleListContentMap is empty".
                            val articleListContentMap = resourceList.data?.articleListContentMap
                            crashlytics.setCustomKey("ArticleListFragment_handleError_Resource.data state",
                                when {
                                    articleListContentMap == null -> "resourceList.data is null"
                                    articleListContentMap.isEmpty() -> "resourceList.data.articleListContentMap is empty"
                                    else -> "resourceList.data.articleListContentMap contains data"
                                })
                            // Without a throwable, an IllegalStateException naming the reason and
                            // status is logged, so each error path produces one crash log.
                            val throwable = resourceList.throwable
                                ?: IllegalStateException("handleError($reason),\nresourceList.throwable is null,\nwhere resourceList.status is ${resourceList.status}")
                            JPLog.logCrash(crashlytics, this@ArticleListFragment.getFragmentSimpleName(),
                                throwable.fillInStackTrace(), constraintEmptyContent.descriptionText.text.toString())
                            continuation.resume(Unit)
                        }
                        // Only cancellations with a cause are logged.
                        continuation.invokeOnCancellation { throwable ->
                            if (throwable != null) {
                                JPLog.logCrash(Firebase.crashlytics, this@ArticleListFragment.getFragmentSimpleName(),
                                    throwable.fillInStackTrace())
                            }
                        }
                    }
                }
            }

            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    // LOADING shows the progress bar and hides the error view but leaves the
                    // list's visibility unchanged.
                    when (resourceList.status) {
                        Resource.Status.ERROR -> handleError()
                        Resource.Status.LOADING -> {
                            progressBar.visibility = View.VISIBLE
                            errorContainer.visibility = View.GONE
                        }
                        Resource.Status.SUCCESS -> {
                            val data = resourceList.data
                            if (data != null) {
                                // Tracking runs before binding; trackSection's LastTracked check
                                // decides whether a page view is actually sent.
                                trackSection(data.trackedHash, data.sectionId)
                                articleListActivity?.let { activity ->
                                    activity.updateToolbar(data.title ?: sectionTitle, isDefaultSection(), sectionType)
                                    activity.applySectionTheme(data.sectionTheme)
                                    activity.selectBottomNavForTemplate(getSectionUrl())
                                }
                                // The sticky header is reset after binding so that it matches the
                                // new content.
                                adapter.bind(context, data.articleListContentMap)
                                resetStickyHeader()
                                // A SUCCESS that leaves the adapter empty is shown as an error,
                                // and the spinner is stopped in both branches.
                                if (!adapter.isEmpty()) {
                                    swipeContainer.fadeIn()
                                    recyclerView.visibility = View.VISIBLE
                                    errorContainer.visibility = View.GONE
                                    progressBar.visibility = View.GONE
                                    swipeContainer.stopRefreshing()
                                } else {
                                    handleError("articleListAdapter is empty")
                                    swipeContainer.stopRefreshing()
                                }
                            } else {
                                // A SUCCESS without data is only logged; the views keep their
                                // current state.
                                JPLog.logCrash(Firebase.crashlytics, this@ArticleListFragment.getFragmentSimpleName(),
                                    IllegalStateException("handleUpdatedArticleListPackage(): resourceList.data is null,\nwhere resourceList.status is ${resourceList.status}").fillInStackTrace())
                            }
                        }
                    }
                    // Reached after every status; in the ERROR branch handleError has already
                    // suspended until its own UI work finished.
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { throwable ->
                    if (throwable != null) {
                        JPLog.logCrash(Firebase.crashlytics, this@ArticleListFragment.getFragmentSimpleName(),
                            throwable.fillInStackTrace())
                    }
                }
            }
        }
    }

    private fun refreshContent(sectionChanged: Boolean) {
        // The section URL is read when the coroutine runs, so a section chosen just before is the
        // one loaded.
        lifecycleScope.launch(Dispatchers.Main) {
            articleListView()?.getContent(getSectionUrl(), sectionChanged)
        }
    }

    /**
     * The front page counts as the default section, also where no section was chosen (getSectionUrl
     * falls back to it).
     */
    fun isDefaultSection(): Boolean =
        getSectionUrl()?.let { ArticleListView.isFrontpageId(it) } ?: true

    private fun refreshFromSwipe() {
        // Only logs the result; the swipe spinner is driven by the syncMethodFlow collector.
        lifecycleScope.launch(Dispatchers.Main) {
            val result = loadArticleList(SyncMethod.ONLINE_WITH_FALLBACK)
            JPLog.logDebug("SYNC_DEBUG_LOG",
                "swipeContainer.setOnRefreshListener() syncResult: $result"
            )
        }
    }

    override fun resetStickyHeader() {
        // Guarded because this can be called before onCreateView has created the decoration.
        if (::stickyHeaderItemDecoration.isInitialized) {
            stickyHeaderItemDecoration.reset()
        }
        val headerShown = adapter.getHeaderShownState()
        // Emits false to the adapter's header-shown flow off the main thread; selectSection
        // instead sets the value directly.
        lifecycleScope.launch(Dispatchers.Default) {
            headerShown.emit(false)
        }
    }

    /**
     * These callbacks only forward to articleListActivity and do nothing when there is no
     * activity.
     */
    override fun onLoginRequested() {
        articleListActivity?.onLoginRequested()
    }

    override fun onRegisterRequested() {
        articleListActivity?.onRegisterRequested()
    }

    override fun onDebugMessage(message: String) {
        articleListActivity?.onDebugMessage(message)
    }

    override fun onPodcastShowSelected(itemToNavigate: SectionsItem) {
        articleListActivity?.onPodcastShowSelected(itemToNavigate)
    }

    override fun onPodcastAudioSelected(itemToNavigate: SectionsItem) {
        articleListActivity?.onPodcastAudioSelected(itemToNavigate)
    }

    override fun onServiceItemSelected(selItem: SectionsItem) {
        articleListActivity?.onServiceItemSelected(selItem)
    }

    override fun onInAppBrowserRequested(section: SectionsItem) {
        articleListActivity?.onInAppBrowserRequested(section)
    }

    override fun handleSectionSelected(section: SectionsItem, sectionChangeType: SectionChangeType) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Proceeds when the URL differs or the change type is not STANDARD. Example: the same
            // URL with STANDARD does nothing except select the bottom navigation.
            if (section.urlWithFallback != getSectionUrl() ||
                sectionChangeType != SectionChangeType.STANDARD
            ) {
                // The spinner is shown only when a section had been set explicitly before, not on
                // the first selection.
                if (null != sectionUrl.value) {
                    binding?.swipeContainer?.setRefreshing()
                }
                selectSection(section, sectionChangeType)

                if (null != articleListActivity) {
                    // Only the forcing type passes sectionChanged as true. Example: a different
                    // URL with STANDARD calls refreshContent(false).
                    refreshContent(sectionChangeType == SectionChangeType.FORCE_EVEN_IF_SAME_AND_RESTART_CONTENT)
                } else {
                    // Without an activity, the load waits for the next onResume to consume the
                    // flag.
                    refreshFlag.value = true
                }
            }
            // Runs on every call, even when nothing else changed.
            articleListActivity?.selectBottomNavForTemplate(section.urlWithFallback)
        }
    }

    /**
     * The deprecated getParcelable is needed below API 33.
     */
    @Suppress("DEPRECATION")
    private fun restoreState() {
        savedState.also { state ->
            if (state != Bundle.EMPTY) {
                // Called from onCreateView after the binding is assigned, so the block runs
                // whenever saved state exists.
                binding?.also {
                    it.recyclerView.layoutManager?.onRestoreInstanceState(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            state.getParcelable("LAYOUT_MANAGER_STATE_KEY", Parcelable::class.java)
                        } else {
                            state.getParcelable<Parcelable>("LAYOUT_MANAGER_STATE_KEY")
                        })
                    sectionUrl.value = state.getString("CURRENT_SECTION_URL_KEY")
                    sectionType = state.getString("CURRENT_SECTION_MENU_ITEM_TYPE_KEY")
                    sectionTitle = state.getString("SECTION_TITLE_KEY")
                }
            }
        }
    }

    /** A list no section was chosen for shows the front page. */
    fun getSectionUrl(): String? = sectionUrl.value ?: ArticleListView.frontpageId

    /**
     * Null whenever there is no activity; callers log or skip in that case.
     */
    private fun articleListView(): ArticleListView? =
        articleListActivity?.viewModel

    /**
     * Null when there is no activity; otherwise the activity's sync result.
     */
    private suspend fun loadArticleList(method: SyncMethod): FetchResult? =
        articleListActivity?.refreshData(method)

    private fun selectSection(sectionsItem: SectionsItem, sectionChangeType: SectionChangeType) {
        // Clearing happens only on a real change or a forced restart: scrolling stops, the list
        // goes to the top, an empty map is bound and the sticky header state is reset.
        if (getSectionUrl() != sectionsItem.urlWithFallback ||
            sectionChangeType == SectionChangeType.FORCE_EVEN_IF_SAME_AND_RESTART_CONTENT
        ) {
            binding?.recyclerView?.apply {
                stopScroll()
                (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                (adapter as? ArticleRecyclerAdapter)
                    ?.bind(context, emptyMap())
                // Always initialized here, because onCreateView creates it together with the
                // RecyclerView this block runs on.
                stickyHeaderItemDecoration.reset()
                this@ArticleListFragment.adapter.getHeaderShownState().value = false
            }
        }

        // The URL, type and title are updated even when the list was not cleared.
        sectionUrl.value = sectionsItem.urlWithFallback
        sectionType = sectionsItem.type
        sectionTitle = sectionsItem.getDisplayTitle(context)
    }

    private fun trackSection(currentTrackedHash: Int, sectionId: Int?) {
        // Wall-clock time as a Duration, which shouldTrack weighs together with the hash.
        val currentTrackedTime = System.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)
        val lastTracked = this.lastTracked.value
        // Sends a view only when shouldTrack accepts this hash and time and jpTracking has been
        // injected.
        if (lastTracked.shouldTrack(currentTrackedHash, currentTrackedTime)
        && ::jpTracking.isInitialized) {
            jpTracking.sendPageView(
                this@ArticleListFragment.getFragmentSimpleName() ?: "ArticleListFragment",
                id = sectionId)
            // The record advances only when a page view was actually sent.
            this.lastTracked.value = LastTracked(currentTrackedHash, currentTrackedTime)
        }
    }
}
