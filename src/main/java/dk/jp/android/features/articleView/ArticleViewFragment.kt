/*
 * Shows one article as a list of content items. The article id and an optional external referer
 * arrive as fragment arguments, the view model fetches the article, and a collector on its uiState
 * switches between the progress, error and content views. When an article arrives,
 * openArticleAndTrack marks it read, builds the share intent, turns it into items through
 * buildItems and populateItems, and hands them to the adapter. applyAccessState weighs the article
 * against the user's access data and either hides the content behind a paywall child fragment or
 * clears it, switching tracking and list scrolling to match. The adapter and statusColor are
 * shared by the lifecycle callbacks and the collectors, while binding exists only between
 * onCreateView and onDestroyView.
 */
package dk.jp.android.features.articleView

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import dk.jp.android.BuildFlags
import dk.jp.android.R
import app.content.items.ArticleContentItem as ArticleFooterItem
import app.content.items.ArticleHeaderItem
import articleitems.ArticleImageItem
import app.content.items.ArticleTitleItem
import app.content.items.ItemListContentItem
import app.content.items.TopImagesContentItem
import app.content.items.VideoContentItem
import app.article.viewmodel.ArticleContentAdapter
import app.article.viewmodel.ArticleViewModel
import article.read.ReadArticleTracker as ArticleReadRepository
import app.article.html.ArticleHtmlParser
import app.content.items.ContentInterface
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.crashlytics.crashlytics
import consent.AbstractConsentManagement
import dagger.hilt.android.AndroidEntryPoint
import databinding.ArticleViewBinding
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.bannerAds.BannerAdMargin
import dk.jp.android.features.bannerAds.BannerAds
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.mappers.TopImageMapper
import app.frontpage.sync.ServicePageKeys
import app.util.AnalyticsFacade
import app.util.isUnlocked
import app.util.CodeThrottle
import app.util.AdsRepository
import app.util.getFragmentSimpleName
import app.util.getViewModelName
import app.util.ResultState
import app.util.SectionColors
import app.util.showTechnicalErrorRetrySheet
import app.util.createSnackbar
import app.util.enterArticleMode
import app.util.leaveArticleMode
import app.util.setMissingInternetUniversal
import app.util.setTechnicalErrorUniversal
import app.util.styleSnackbar
import dk.jp.android.features.shared.BaseFragment
import app.article.holders.RelatedArticleHolder
import java.lang.ref.WeakReference
import kotlin.coroutines.resume

/**
 * Also handles paywall action clicks from PaywallFragment. It receives consent updates only
 * between onResume and onPause, because it registers itself as a consent observer in onResume and
 * unregisters in onPause.
 */
@AndroidEntryPoint(BaseFragment::class)
class ArticleViewFragment : Hilt_ArticleViewFragment(), PaywallFragment.OnFragmentInteractionListener,
    ConsentsHaveBeenUpdatedInterface {

    /**
     * Both uses in this class are guarded by isInitialized, so read marking and the
     * related-article read state are skipped until injection has happened.
     */
    @Inject lateinit var articleReadRepository: ArticleReadRepository
    @Inject lateinit var jpTracking: AnalyticsFacade
    @Inject lateinit var consentManagement: AbstractConsentManagement

    /**
     * Set in onCreateView and cleared in onDestroyView; code that may run outside that window
     * reads it through safe calls.
     */
    private var binding: ArticleViewBinding? = null
    private val viewModel: ArticleViewModel by viewModels()

    /**
     * Filled from the arguments in onCreate and again in onCreateView, then used for the retry
     * action and as a crash key in handleError.
     */
    private var articleId: String? = null
    /**
     * Used only by onActionClicked, whose paywall action runs through throttle with the 500L value
     * given here.
     */
    private val debouncer = CodeThrottle(500L)
    /**
     * One adapter per fragment instance. It is reattached in each onCreateView, so its items
     * outlive a destroyed view.
     */
    private var adapter: ArticleContentAdapter = ArticleContentAdapter()

    private var shareIntent: Intent? = null
    /**
     * Section color of the latest result, or whatever colorFromHex gives when the article has no
     * color; the update snackbar falls back to a resource color only when this is null.
     */
    private var statusColor: Int? = null

    /**
     * Read from the arguments in onCreate and passed only with the first fetch in onCreateView,
     * not with retries.
     */
    private var externalReferer: AdsRepository.PageViewParams? = null

    fun currentArticleId(): String? {
        return articleId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The log call runs on Dispatchers.Default within the view model's scope, off the main
        // thread.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logInfo(
                this@ArticleViewFragment.getFragmentSimpleName(),
                "Initializing " + viewModel.getViewModelName(),
            )
        }

        val viewBinding = ArticleViewBinding.inflate(inflater, container, false)
        binding = viewBinding

        // The custom layout manager is what lets applyAccessState turn scrolling off while the
        // paywall is shown.
        viewBinding.recyclerView.apply {
            layoutManager = ModifyScrollabilityLayoutManager(context)
            adapter = this@ArticleViewFragment.adapter
        }

        // The retry action refetches the current id without the external referer and reuses the
        // same update prompt.
        viewBinding.constraintEmptyContent.showTechnicalErrorRetrySheet(
            descriptionRes = R.string.bottom_sheet_dialog_fragment_technical_error_universal,
        ) {
            currentArticleId()?.let {
                viewModel.fetchArticle(it) { reload -> showArticleUpdatePrompt(reload) }
            }
        }

        // repeatOnLifecycle cancels both collectors when the view drops below STARTED and restarts
        // them once it is started again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { result ->
                        launch(Dispatchers.Main) {
                            // Each emission is handled in a child coroutine on Main. ERROR, and a
                            // SUCCESSFUL result that carries no article, both end in handleError.
                            when (result.resultState) {
                                ResultState.LOADING -> {
                                    viewBinding.progressBar.visibility = View.VISIBLE
                                    viewBinding.errorLayout.visibility = View.GONE
                                }

                                ResultState.ERROR -> {
                                    handleError(
                                        viewBinding,
                                        "articleViewModelResult: resultState is ${result.resultState}",
                                    )
                                }

                                ResultState.SUCCESSFUL -> {
                                    val article = result.article
                                    viewBinding.progressBar.visibility = View.GONE
                                    viewBinding.errorLayout.visibility = View.GONE
                                    if (article == null) {
                                        handleError(
                                            viewBinding,
                                            "articleViewModelResult: article is null,\nbut resultState is ${result.resultState}",
                                        )
                                    } else {
                                        // Tags later crash reports with the service page id of the
                                        // last article shown.
                                        Firebase.crashlytics.setCustomKey(
                                            "LatestArticleId",
                                            ServicePageKeys.getServicePageId(article),
                                        )
                                        openArticleAndTrack(article, result.shouldTrack)
                                        // Set after openArticleAndTrack has already pushed the new
                                        // items to the adapter.
                                        adapter.articleId = viewModel.getFormattedKey()
                                        viewBinding.contentLayout.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                        // Runs for every emission, including LOADING and ERROR, so a result
                        // without an article passes null to colorFromHex.
                        statusColor = SectionColors.colorFromHex(result.article?.metadata?.color)
                        lifecycleScope.launch(Dispatchers.Main) {
                            statusColor?.let { color ->
                                articleListActivity?.applyStatusColor(color)
                            }
                        }
                    }
                }
                launch {
                    // Every change in the user's access data re-runs applyAccessState with that
                    // data and a full adapter refresh.
                    viewModel.authManager.observeAccessData().collect { accessData ->
                        launch(Dispatchers.Main) {
                            viewModel.uiState.value.let {
                                applyAccessState(true, accessData)
                            }
                        }
                    }
                }
            }
        }

        // Load the article if its id belongs to an article not opened before
        val selectedArticleId = arguments?.getString(ARTICLE_ID_KEY)
        // No fetch happens when the view model already holds the requested article. For example, a
        // key of "123" with an argument of "123" skips it, while a null key always fetches. With
        // no argument, the articleId set earlier is used.
        val currentKey = viewModel.getFormattedKey()
        if (currentKey == null || currentKey != selectedArticleId) {
            selectedArticleId?.let { articleId = it }

            val requestedArticleId = articleId
            if (requestedArticleId != null) {
                JPLog.logInfo(
                    getFragmentSimpleName(),
                    "Received articleID: $requestedArticleId",
                )
                // fetchArticle is given the suspend update prompt and calls it with a reload
                // action, which the snackbar button then runs.
                lifecycleScope.launch(Dispatchers.Main) {
                    viewModel.fetchArticle(requestedArticleId, externalReferer) { reload ->
                        showArticleUpdatePrompt(reload)
                    }
                }
            }
        }

        return viewBinding.root
    }

    /**
     * Undoes onResume: stops consent updates, lets the adapter recycle its views, and restores the
     * activity's default app bar lift and non-article mode.
     */
    override fun onPause() {
        if (::consentManagement.isInitialized) {
            consentManagement.removeConsentObserver(this)
        }
        adapter.recycleViews()
        articleListActivity?.run {
            setAppBarLiftOnScroll(isDefaultAppBarLiftOnScroll())
            leaveArticleMode()
        }
        super.onPause()
    }

    override fun onResume() {
        if (::consentManagement.isInitialized) {
            consentManagement.addConsentObserver(this)
        }
        adapter.notifyIfContentChanged()
        if (::articleReadRepository.isInitialized) {
            // Related holders are held weakly, so collected holders and ones that are not
            // RelatedArticleHolder are skipped. Each tracked URL the repository reports as read is
            // marked on its holder.
            adapter.relatedHolders.forEach { holderRef ->
                val relatedArticleHolder = holderRef.get() as? RelatedArticleHolder
                // toList iterates a copy, so onArticleRead can change the holder's tracked URLs
                // without disturbing the loop.
                relatedArticleHolder?.getTrackedUrls()?.toList()?.forEach {
                    if (articleReadRepository.isArticleRead(it)) {
                        relatedArticleHolder.onArticleRead(it)
                    }
                }
            }
        }

        articleListActivity?.run {
            setAppBarLiftOnScroll(true)
            enterArticleMode()
        }

        // The session is refreshed only when the device reports a connection.
        if (NetworkConnectivityMonitor.instance.isConnected()) {
            viewModel.refreshSession()
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // Detaching the adapter and layout manager stops the RecyclerView from holding them once
        // the view is gone; the adapter field is kept for the next onCreateView.
        binding?.recyclerView?.let { recyclerView ->
            (recyclerView.adapter as? ArticleContentAdapter)?.releaseViews()
            recyclerView.adapter = null
            recyclerView.layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        articleId = arguments?.getString(ARTICLE_ID_KEY)
        // From API 33 the typed getSerializable is used, and older versions use the untyped call.
        // The as? cast turns a missing or wrongly typed value into null.
        externalReferer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable(EXTERNAL_REFERER_KEY, AdsRepository.PageViewParams::class.java)
        } else {
            arguments?.getSerializable(EXTERNAL_REFERER_KEY)
        } as? AdsRepository.PageViewParams
    }

    /**
     * Manage device rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the items from the current article and re-applies access with a full refresh
        // before pausing the holders.
        viewModel.uiState.value.article?.let { populateItems(it) }
        applyAccessState(isInitialized = true)
        adapter.pauseHolders()
    }

    fun prepareShareIntent(currentArticle: Article) {
        // The subject is the trimmed default title and the text is the desktop URL; either may be
        // null.
        shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            val articleTitle = currentArticle.titles?.default?.trim()
            putExtra(Intent.EXTRA_SUBJECT, articleTitle)
            putExtra(Intent.EXTRA_TEXT, currentArticle.desktopUrl)
        }
    }

    /**
     * Shows the loaded article and tracks the page view when requested.
     * @param article object containing the article's data.
     * @param shouldTrack whether the page view should be tracked.
     */
    private fun openArticleAndTrack(article: Article, shouldTrack: Boolean) {
        val section = article.displaySectionName
        // Passes false to updateToolbar here, while handleError passes null and true.
        articleListActivity?.updateToolbar(section, false)

        onArticleLoaded(article)

        // Uses the default isInitialized of false, so there is no full rebind, because
        // populateItems has just updated the content.
        applyAccessState()

        // Tracking needs both an injected facade and shouldTrack from the result. The Firebase
        // event uses the activity callback's name as its referer.
        if (::jpTracking.isInitialized && shouldTrack) {
            jpTracking.sendPageView(
                getFragmentSimpleName(),
                article.homeSectionId,
                article,
                viewModel.activityCallback,
            )

            // Log Article Open event to Firebase
            logArticleOpen(ServicePageKeys.getServicePageId(article), viewModel.activityCallback?.name)
        }
    }

    /**
     * The read mark uses the view model's formatted key, not loadedArticle's id, and is skipped
     * when that key is null.
     */
    fun onArticleLoaded(loadedArticle: Article) {
        // Mark the article as read
        if (::articleReadRepository.isInitialized) viewModel.getFormattedKey()?.let { articleReadRepository.markArticleRead(it) }

        prepareShareIntent(loadedArticle)

        populateItems(article = loadedArticle)
    }

    /**
     * Log the firebase "article_open" event
     * @param articleId: The unique ID that will be used for the current article
     * @param externalReferer: The name of the external referer, if any
     */
    fun logArticleOpen(articleId: String, externalReferer: String?) {
        Firebase.analytics.logEvent("article_open") {
            param("article_identifier", articleId)
            // When there is no referer the parameter is left out rather than logged as empty.
            if (externalReferer != null) {
                param("external_referer", externalReferer)
            }
        }
    }

    /**
     * Forwards the state unchanged to the adapter's reading position.
     */
    fun setPlaybackState(state: Int) {
        adapter.updateReadingPosition(state)
    }

    fun resetAdapter() {
        (binding?.recyclerView?.adapter as? ArticleContentAdapter?)?.clear()
    }

    fun populateItems(article: Article) {
        // buildItems starts from an empty list here, so the title block is always included.
        val (items, bottomBanner) = buildItems(article)
        // Final order: body, reading-list control, footer, optional bottom banner, then either the
        // related-articles list or, when there is a banner but no related articles, a margin after
        // the banner.
        items.add(content.ReadingListControlItem(article.id.toString()))
        items.add(ArticleFooterItem(article))
        // With a banner and no related articles the list ends footer, banner, margin; with both,
        // it ends footer, banner, related list.
        if (bottomBanner != null) {
            items.add(bottomBanner)
            if (!article.hasRelatedArticles) {
                items.add(BannerAdMargin())
            }
        }
        if (article.hasRelatedArticles) {
            items.add(ItemListContentItem.create(article.relatedArticles))
        }
        adapter.updateContent(context, items)
    }

    /**
     * Adds the top block only when output is empty, then appends the parsed body items. The bottom
     * banner is returned separately so populateItems can place it after the footer.
     */
    fun buildItems(
        article: Article,
        output: MutableList<ContentInterface> = ArrayList(),
    ): Pair<MutableList<ContentInterface>, BannerAds?> {
        // With two banner entries the first becomes the top banner and the second the bottom one.
        // With a single entry there is no top banner, and that entry becomes the bottom one.
        fun bottomBannerOf(second: BannerAds?, first: BannerAds?): BannerAds? =
            (second ?: first)?.asBottomBanner()

        fun topBannerOf(second: BannerAds?, first: BannerAds?): BannerAds? =
            if (second != null && first != null) first.asTopBanner() else null

        val bannerAdsList = viewModel.getTemplate()?.toBannerAdsList()
        val firstAds = bannerAdsList?.getOrNull(0)
        val secondAds = bannerAdsList?.getOrNull(1)

        // If output is not empty, the header block is skipped and only body items are appended.
        if (output.isEmpty()) {
            topBannerOf(secondAds, firstAds)?.let { output.add(it) }
            output.add(ArticleTitleItem(article))

            // Prefer the primary top image, else the first one
            val topImage = article.topImages?.let { TopImageMapper.map(it) }?.let { images ->
                images.firstOrNull { it.primary } ?: images.firstOrNull()
            }
            val imageUrl = topImage?.small?.url

            // The flag only moves ArticleImageItem ahead of the media item instead of after the
            // header; the item is added even when imageUrl is null.
            val placeImageFirst = BuildFlags.placeImageFirst
            if (placeImageFirst) {
                output.add(ArticleImageItem(imageUrl))
            }
            // A video with an iPhoneUrl wins over top images; with neither, no media item is
            // added.
            if (article.video?.iPhoneUrl != null) {
                output.add(VideoContentItem(article))
            } else if (!article.topImages.isNullOrEmpty()) {
                output.add(TopImagesContentItem(article))
            }
            output.add(ArticleHeaderItem(article))
            if (!placeImageFirst) {
                output.add(ArticleImageItem(imageUrl))
            }
        }
        val bodyText = article.bodyText
        // A null body is parsed as an empty string.
        return ArticleHtmlParser().parseBodyToList(bodyText ?: "", output, article) to bottomBannerOf(secondAds, firstAds)
    }

    /**
     * replace removes whatever sits in the placeholder first, so repeated calls do not stack
     * paywalls there.
     */
    fun showPaywall(placeholder: Int, fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(placeholder, fragment, PAYWALL_FRAGMENT_TAG)
            .commit()
    }

    /**
     * Does nothing when no fragment carries the paywall tag.
     */
    fun hidePaywall() {
        val fragment = childFragmentManager.findFragmentByTag(PAYWALL_FRAGMENT_TAG)
        if (fragment != null) {
            childFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .remove(fragment)
                .commit()
        }
    }

    /**
     * Shows or hides the paywall bottom sheet depending on the user's access to the current article.
     */
    private fun applyAccessState(
        isInitialized: Boolean = false,
        userData: UserAccessData? = viewModel.authManager.observeAccessData().value,
    ) {
        // Nothing changes until the view model holds an article.
        if (!viewModel.hasArticle()) {
            return
        }
        val currentArticle = viewModel.uiState.value.article
        val requiresAccess = !isUnlocked(currentArticle)
        val isContentLightAccess = currentArticle?.articleIsNeedingLightAccess == true
        val deviceLimitReached = userData?.hasDeviceLimitBeenReached == true
        val isLoggedIn = userData?.isLoggedIn == true
        // Missing access data counts as still updating, because only an explicit false clears
        // this.
        val isUpdatingAccess = userData?.waitingForAccessDataGettingUpdated != false
        val isFullAccessGranted = userData?.grantAccess == true
        val isLightAccessGranted = userData?.grantAccessLight == true
        // && binds tighter than ||, so the paywall hides when the article is unlocked or the
        // matching grant is present and the device limit is not reached. For example, a locked
        // light-access article with grantAccessLight true but the device limit reached keeps the
        // paywall.
        val shouldHidePaywall = !requiresAccess ||
            (if (isContentLightAccess) isLightAccessGranted else isFullAccessGranted) &&
            !deviceLimitReached

        // Hide or show the paywall bottom sheet fragment, and enable/disable tracking
        if (shouldHidePaywall) {
            hidePaywall()
            jpTracking.setTrackingEnabled(true)
        } else {
            showPaywall(
                R.id.placeholder_bottom,
                PaywallFragment.newInstance(isUpdatingAccess, isLoggedIn, deviceLimitReached)
            )
            jpTracking.setTrackingEnabled(false)
        }
        (binding?.recyclerView?.layoutManager as? ModifyScrollabilityLayoutManager)?.setScrollingEnabled(
            shouldHidePaywall,
        )

        // Callers that have just updated the content pass false to avoid a full rebind.
        if (isInitialized) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Suspends until the snackbar is shown, or returns at once when the fragment has no context.
     * Cancellation with a cause is logged to Crashlytics.
     */
    private suspend fun showArticleUpdatePrompt(showUpdatedArticle: () -> Unit): Unit = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                val safeContext = this@ArticleViewFragment.context
                if (safeContext == null) {
                    continuation.resume(Unit)
                    return@launch
                }
                val message = getText(R.string.article_view_article_updated_message).toString()
                val snackbarColor = statusColor
                    ?: ContextCompat.getColor(safeContext, R.color.status_message_background_color)

                // If there is no list activity, no snackbar appears, but the continuation still
                // resumes.
                articleListActivity?.createSnackbar(
                    message,
                    resources.getInteger(R.integer.article_view_article_updated_message_duration_milliseconds),
                )
                    ?.setAction(R.string.article_view_article_updated_button) { showUpdatedArticle() }
                    ?.styleSnackbar(snackbarColor)
                    ?.show()

                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        this@ArticleViewFragment.getFragmentSimpleName(),
                        cause,
                    )
                }
            }
        }
    }

    /**
     * Switches the screen to the error layout, choosing the missing-internet or technical-error
     * variant from the current connectivity, and records the message in Crashlytics before
     * resuming.
     */
    private suspend fun handleError(viewBinding: ArticleViewBinding, message: String): Unit = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                if (!NetworkConnectivityMonitor.instance.isConnected()) {
                    viewBinding.constraintEmptyContent.setMissingInternetUniversal()
                } else {
                    viewBinding.constraintEmptyContent.setTechnicalErrorUniversal()
                }
                articleListActivity?.updateToolbar(null, true)
                viewBinding.progressBar.visibility = View.GONE
                viewBinding.contentLayout.visibility = View.GONE
                viewBinding.errorLayout.visibility = View.VISIBLE

                val crashlytics = Firebase.crashlytics
                currentArticleId()?.let { crashlytics.setCustomKey("articleId", it) }
                // The exception is only created for logging and is never thrown.
                val exception = IllegalStateException("handleError(): $message").fillInStackTrace()
                JPLog.logCrash(crashlytics, this@ArticleViewFragment.getFragmentSimpleName(), exception)

                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        this@ArticleViewFragment.getFragmentSimpleName(),
                        cause,
                    )
                }
            }
        }
    }

    /**
     * Rebinds the adapter's holders on Main and then resumes; cancellation with a cause is logged
     * as in the other suspend helpers.
     */
    override suspend fun handleConsentUpdate(): Unit = coroutineScope {
        suspendCancellableCoroutine<Unit> { cancellableContinuation ->
            launch(Dispatchers.Main) {
                adapter.notifyHoldersChanged()
                cancellableContinuation.resume(Unit)
            }
            cancellableContinuation.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        this@ArticleViewFragment.getFragmentSimpleName(),
                        cause,
                    )
                }
            }
        }
    }

    override fun onActionClicked() {
        // The activity is wrapped in a WeakReference before it is handed to the view model.
        debouncer.throttle {
            articleListActivity?.let { activity ->
                viewModel.handlePaywallAction(WeakReference(activity))
            }
        }
    }

    companion object {
        private const val ARTICLE_ID_KEY = "article_id_key"
        private const val EXTERNAL_REFERER_KEY = "external_referer_key"
        private const val PAYWALL_FRAGMENT_TAG = "PAYWALL_FRAGMENT"

        /**
         * The referer may be null; onCreate reads it back with getSerializable and a cast.
         */
        fun newInstance(articleID: String, externalReferer: AdsRepository.PageViewParams?): ArticleViewFragment {
            val fragment = ArticleViewFragment()
            val args = Bundle().apply {
                putString(ARTICLE_ID_KEY, articleID)
                putSerializable(EXTERNAL_REFERER_KEY, externalReferer)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
