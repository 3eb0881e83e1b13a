package dk.jp.android.features.articleList

import android.net.Uri
import android.os.Bundle
import androidx.core.view.GravityCompat
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.audio.AudioUrlProvider
import app.util.AnalyticsFacade
import app.util.AutomaticSync
import app.util.getDefaultPreferences
import app.util.openUri
import app.util.createSnackbar
import com.google.android.material.snackbar.Snackbar
import app.ui.SnackbarHost
import app.util.AdsRepository
import dk.jp.android.features.articleView.ArticleViewFragment
import dk.jp.android.features.drawerMenu.DrawerMenuFragment.DrawerMenuListener
import dk.jp.android.features.drawerMenu.DrawerMenuFragment.SectionSelectionListener
import articlelist.ArticleListBaseActivity
import articles.SectionChangeType as CallMode
import app.serialization.SerializationInterface as CacheLookup
import consent.AbstractConsentManagement
import auth.AuthHost
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.CoroutineScope
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import app.databinding.ActivityMainBinding
import app.util.showReadingListPopup
import dk.jp.android.features.articleReadingList.ReadingListFragment
import dk.jp.android.features.search.SearchFragment
import dk.jp.android.features.mediaPlayer.podcast.podcastListsMenu.PodcastListsMenuFragment
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import dk.jp.android.features.servicepageView.ServicePageFragment
import dk.jp.android.R
import app.util.renewToken
import app.util.syncNotificationSubscription
import android.content.Intent
import app.config.OneTimeDialogManager
import app.config.StartupInitializer
import androidx.core.view.isVisible
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.flow.first
import android.view.Menu
import android.view.MenuItem
import dk.jp.android.features.settings.SettingsFragment
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.roomStorage.JPRoomDatabase
import java.text.DateFormat
import java.util.Date
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import navigation.Navigator
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.performance
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import dk.jp.android.R.string as AppStringResources
import app.sync.ArticleLoader
import readinglist.AccessCheckerFactory
import app.sync.FetchStatus
import app.util.getActivityName
import app.search.results.SearchViewModel
import android.support.v4.media.MediaMetadataCompat
import dk.jp.android.features.mediaPlayer.podcast.PodcastPlayer
import dk.jp.android.entities.audio.jppolAudio.clip.JPPolAudioClip
import dk.jp.android.entities.audio.jppolAudio.clipAccess.JPPolAudioAccessClip
import app.network.HttpClientHolder
import app.network.RequestHelper
import app.serialization.CacheHit
import okhttp3.Request
import app.session.SessionManager
import app.model.ClientInfo
import app.model.Environment
import dk.jp.android.BuildConfig
import android.support.v4.media.session.PlaybackStateCompat
import androidx.appcompat.app.AlertDialog
import dk.jp.android.features.mediaPlayer.podcast.PodcastFragment
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment

class ArticleListActivity : ArticleListBaseActivity(), DrawerMenuListener, SectionSelectionListener, SnackbarHost,
    ConsentsHaveBeenUpdatedInterface, AuthHost {

    @Inject lateinit var consentManagement: AbstractConsentManagement
    @Inject lateinit var database: JPRoomDatabase
    @Inject lateinit var analyticsFacade: AnalyticsFacade
    @Inject lateinit var navigator: Navigator
    @Inject lateinit var audioUrlProvider: AudioUrlProvider
    @Inject lateinit var cacheLookup: CacheLookup
    @Inject lateinit var startupInitializer: StartupInitializer
    @Inject lateinit var oneTimeDialogManager: OneTimeDialogManager
    @Inject lateinit var appUpdateManager: AppUpdateManager

    /** Follows a flexible update's download to its install. */
    val installStateListener by lazy { AppUpdateInstallListener(this) }

    /** The loading view shows while a downloaded update installs. */
    val updateProgress = UpdateProgress()

    inner class UpdateProgress {
        fun setLoading(loading: Boolean) {
            binding?.loadingView?.isVisible = loading
        }
    }

    val viewModel: ArticleListView by viewModels()
    val articleListViewModelRef: WeakReference<ArticleListView>
        get() = WeakReference(viewModel)
    /** The search screen's results outlive its fragment's view; the search fragment reaches them here. */
    val searchViewModel: SearchViewModel by viewModels()
    val fragmentViewModelRef: WeakReference<SearchViewModel>
        get() = WeakReference(searchViewModel)
    /** The window's soft-input mode from the manifest; the search screen puts it back when it stops. */
    val softInputMode: Int?
        get() = packageManager.getActivityInfo(componentName, 0).softInputMode
    val crashlytics = Firebase.crashlytics
    var binding: ActivityMainBinding? = null
        private set

    /** False until the first fragment replaces the start spinner. */
    val hasAFragmentBeenOpened = AtomicBoolean(false)

    /** True once a first (INITIAL) sync has succeeded on this device. */
    val isAppInitialized: Boolean
        get() = getDefaultPreferences(this).getBoolean("appHasBeenInitiated", false)

    /** The section a new list fragment opens with; null opens the front page. */
    var bestArticleListItem: SectionsItem? = null

    val backstackIsEmpty: Boolean
        get() = supportFragmentManager.backStackEntryCount == 0

    /** Enabled while a back-stack entry can be popped; otherwise back leaves the app. */
    val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            supportFragmentManager.popBackStack()
            isEnabled = supportFragmentManager.backStackEntryCount > 1
        }
    }

    /** True while the activity is resumed. */
    val isForeground = MutableStateFlow(false)

    override fun onResume() {
        super.onResume()
        isForeground.value = true
    }

    override fun onPause() {
        isForeground.value = false
        super.onPause()
    }

    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        binding.navigationBottom.setOnItemSelectedListener { item -> onBottomNavigationSelected(item.itemId, item.title) }
        binding.navigationBottom.setOnItemReselectedListener { item -> onBottomNavigationSelected(item.itemId, item.title) }
        // The session is restored from the start; login and logout run their browser flows from here
        lifecycleScope.launch {
            viewModel.authManager.registerActivity(WeakReference(this@ArticleListActivity))
            viewModel.authManager.restoreSession()
        }
        // The stored choices apply from the start, and again whenever the user changes them
        consentManagement.addConsentObserver(this)
        lifecycleScope.launch { handleConsentUpdate() }
        // The remote status message and the update mode, as remote config gives them
        lifecycleScope.observeFlows(this)
        if (savedInstanceState == null) {
            lifecycleScope.launch { getInitialData(this@ArticleListActivity, true, false) }
            // The one-time dialogs show over the app in the foreground; their fetch activates remote
            // config, which the startup then reads
            lifecycleScope.launch {
                isForeground.first { it }
                oneTimeDialogManager.fetchStatusMessage(WeakReference(this@ArticleListActivity))
                startupInitializer.initialize()
            }
            // Push messages: the topic follows the notification setting
            renewToken()
            syncNotificationSubscription()
            openPushedArticle(intent)
            sessionManager.initialize(
                BuildConfig.AUDIO_ANALYTICS_API_KEY,
                ClientInfo("jp", getString(R.string.app_name), "android", BuildConfig.VERSION_NAME),
                Environment.PRODUCTION,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openPushedArticle(intent)
    }

    /** A push notification's tap names its article by id, or else by address. */
    private fun openPushedArticle(intent: Intent?) {
        (intent?.getStringExtra(getString(AppStringResources.firebase_cloud_messages_key_id))
            ?: intent?.getStringExtra(getString(AppStringResources.firebase_cloud_messages_key_url)))?.let { openArticle(it) }
    }

    /** Offers the store's update, if it has one, in the given mode (AppUpdateType FLEXIBLE or IMMEDIATE). */
    fun setFlexibility(updateType: Int) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(updateType)) {
                if (updateType == AppUpdateType.FLEXIBLE) appUpdateManager.registerListener(installStateListener)
                appUpdateManager.startUpdateFlow(info, this, AppUpdateOptions.defaultOptions(updateType))
            }
        }
    }

    /** A flexible update has downloaded: the user restarts the app into it. */
    fun showUpdateReady() {
        createSnackbar(getString(AppStringResources.update_ready_message), Snackbar.LENGTH_INDEFINITE)
            ?.setAction(AppStringResources.update_ready_action) {
                updateProgress.setLoading(true)
                lifecycleScope.launch { AppUpdateCompleter(this@ArticleListActivity)() }
            }?.show()
    }

    /** The toolbar's menu: its overflow opens the settings. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.article_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_settings -> true.also { lifecycleScope.launch { replaceFragment(SettingsFragment()) } }
        else -> super.onOptionsItemSelected(item)
    }

    suspend fun replaceFragmentWithArticleListFragmentIfWanted() = coroutineScope {
        suspendCancellableCoroutine { launch(Dispatchers.Main) { replaceWithArticleListFragment(it) } }
    }

    suspend fun replaceFragment(fragment: Fragment, item: SectionsItem? = null, callMode: CallMode = CallMode.STANDARD) = coroutineScope {
        suspendCancellableCoroutine { launch(Dispatchers.Main) { replaceFragmentOnMainThread(fragment, item, callMode, it) } }
    }

    fun onFragmentReplaced(fragment: Fragment, restored: Boolean) {
        hasAFragmentBeenOpened.set(true)
    }

    /** The list rows' card views track their impressions while a list shows; nothing to reset here. */
    fun handleArticleListCardviewTracking() = Unit

    /** The first sync failed: the list fragment opens on what the cache holds and offers a retry. */
    fun handleInitialSyncError() = showSyncStatus(ArticleLoader.INITIAL, AppStringResources.loading_general_error)

    /** The sync failed: drop the stored sync time, so the next resume syncs again. */
    fun clearArticleState() {
        getDefaultPreferences(this).edit().remove(AutomaticSync.LAST_SYNC_KEY).apply()
    }

    /** Shows a sync's outcome under the title, for syncs the user asked for. */
    fun showSyncStatus(loader: ArticleLoader, @StringRes message: Int) {
        if (loader.showsLoadingIndicator()) {
            binding?.toolbar?.subtitle = getString(message)
        }
    }

    /** Records when content was last synced and shows the time under the title. */
    fun setUpdateTimeText(loader: ArticleLoader, @StringRes format: Int) {
        val now = System.currentTimeMillis()
        getDefaultPreferences(this).edit().putLong(AutomaticSync.LAST_SYNC_KEY, now).apply()
        binding?.toolbar?.subtitle = getString(format, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(now)))
    }

    fun closeDrawer() {
        binding?.root?.closeDrawer(GravityCompat.START)
    }

    override fun layout(): View? = binding?.root

    override fun anchorView(): View? = null

    override val coroutineScope: CoroutineScope
        get() = lifecycleScope

    override val view: View?
        get() = binding?.root

    /** The browser login's redirect comes back here. */
    override val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        lifecycleScope.launch { viewModel.authManager.handleAuthorizationResponse(it.data) }
    }

    override fun showBrowserNotSupported() = showSnackbarMessage(getString(AppStringResources.authmanager_connection_error_message), true)

    override fun launchEndSession(customTabsIntent: CustomTabsIntent, endSessionUri: Uri) = customTabsIntent.launchUrl(this, endSessionUri)

    /** A message under the content, shown for a short or a long while. */
    fun showSnackbarMessage(message: String, long: Boolean = false) {
        createSnackbar(message, if (long) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)?.show()
    }

    /** Opens an article by id on top of the list. */
    fun openArticle(articleId: String, pageViewParams: AdsRepository.PageViewParams? = null) {
        lifecycleScope.launch { replaceFragment(ArticleViewFragment.newInstance(articleId, pageViewParams)) }
    }

    /** The status bar takes the shown article's section colour. */
    fun applyStatusColor(color: Int) {
        window.statusBarColor = color
    }

    /** The toolbar casts its shadow on the lists, and lies flat on an article's own header. */
    fun setAppBarLiftOnScroll(liftOnScroll: Boolean) {
        binding?.toolbar?.elevation = if (liftOnScroll) 0f else resources.displayMetrics.density * 4
    }

    fun isDefaultAppBarLiftOnScroll() = false

    /** Plays a video by its stream url, full screen over the article. */
    fun openVideo(url: String) {
        JPLog.logDebug(getActivityName(this), "openVideo($url)")
        supportFragmentManager.beginTransaction().add(VideoFragment.newInstance(url), "FULLSCREEN_DIALOG_FRAGMENT_TAG").commit()
    }

    /** Opens a podcast program's episode list. */
    fun openProgram(title: String?, slug: String?) {
        JPLog.logDebug(getActivityName(this), "openProgram($title, $slug)")
        slug?.let { lifecycleScope.launch { openPodcastList(title.orEmpty(), it) } }
    }

    /** A podcast program could not be loaded (told from any thread, shown on the main one). */
    fun showLoadingErrorDialog(@StringRes message: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            AlertDialog.Builder(this@ArticleListActivity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
        }
    }

    /** The podcast player, made when the first episode plays. */
    var podcastController: PodcastPlayer? = null

    fun getServiceReference(): PodcastPlayer =
        podcastController ?: PodcastPlayer(applicationContext, sessionManager, ::onPodcastChanged).also { podcastController = it }

    /** The audio analytics: the app's start ends what was listened to before and uploads it. */
    val sessionManager by lazy { SessionManager(applicationContext) }

    /** Plays a podcast episode (its artwork and audio address fetched first) and shows the player panel. */
    fun playEpisode(clip: JPPolAudioClip) {
        lifecycleScope.launch {
            val episode = clip.createPodcastEpisode(this@ArticleListActivity)
            val audioUrl = withContext(Dispatchers.IO) { fetchAudioUrl(clip) }
            if (episode == null || audioUrl == null) return@launch showLoadingErrorDialog(AppStringResources.loading_no_internet)
            getServiceReference().play(episode, audioUrl)
            if (!hasPodcastFragment()) {
                supportFragmentManager.beginTransaction().replace(R.id.podcast_container, PodcastFragment()).commit()
            }
        }
    }

    /** The clip's access answer from the audio API names its audio; null without one. */
    private fun fetchAudioUrl(clip: JPPolAudioClip): String? = try {
        val url = audioUrlProvider.getClipAccessUrl(clip.programSlug.orEmpty(), clip.clipId.orEmpty())
        val json = (cacheLookup as CacheHit).json
        url?.let { HttpClientHolder.okHttpClient().newCall(RequestHelper.prepare(Request.Builder(), null, null).url(it).build()).execute() }
            ?.use { response -> response.body?.string()?.takeIf { response.isSuccessful } }
            ?.let { json.decodeFromString(JPPolAudioAccessClip.serializer(), it).audioUrl }
    } catch (e: Exception) {
        JPLog.logCrash(crashlytics, getActivityName(this), e)
        null
    }

    fun getMediaMetadata(): MediaMetadataCompat? = podcastController?.metadata

    fun getPlaybackState(): PlaybackStateCompat? = podcastController?.playbackState

    /** The podcast player panel is shown. */
    fun hasPodcastFragment(): Boolean = supportFragmentManager.fragments.any { it is PodcastFragment }

    fun playPodcast() { podcastController?.onPlay() }

    fun pausePodcast() { podcastController?.onPause() }

    fun stopPodcast() { podcastController?.onStop() }

    fun rewindPodcast() { podcastController?.onRewind() }

    fun fastForwardPodcast() { podcastController?.onFastForward() }

    /** Plays the current episode again from its start. */
    fun replayPodcast() { podcastController?.onSeekTo(0) }

    /** Asks the player for its current state and position, which then reach the panel and the lists. */
    fun syncPlaybackState() {
        podcastController?.update()
    }

    private var announcedMetadata: MediaMetadataCompat? = null

    /** Each change of the player reaches the panel and the shown episode lists; a stopped player's panel closes. */
    private fun onPodcastChanged() {
        val state = getPlaybackState() ?: return
        val panel = supportFragmentManager.findFragmentById(R.id.podcast_container) as? PodcastFragment
        if (state.state == PlaybackStateCompat.STATE_NONE) {
            panel?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        } else {
            getMediaMetadata()?.takeIf { it !== announcedMetadata }?.let { announcedMetadata = it; panel?.onMetadataChanged(it) }
            panel?.onPlaybackStateChanged(state)
        }
        supportFragmentManager.fragments.filterIsInstance<PodcastListFragment>().forEach { it.setPlaybackState(state.state) }
    }

    override fun onDestroy() {
        podcastController?.release()
        super.onDestroy()
    }

    /** The bottom navigation's front page goes back to the first screen; search and the reading list open theirs. */
    private fun onBottomNavigationSelected(itemId: Int, title: CharSequence?): Boolean {
        when (itemId) {
            R.id.navigation_bottom_reading_list -> if (currentFragment !is ReadingListFragment) {
                lifecycleScope.launch { replaceFragment(ReadingListFragment.newInstance(title?.toString())) }
            }
            R.id.navigation_bottom_search -> if (currentFragment !is SearchFragment) {
                lifecycleScope.launch { replaceFragment(SearchFragment()) }
            }
            else -> if (!backstackIsEmpty) {
                supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).id, 0)
            }
        }
        return true
    }

    /** An article was put on the reading list: the "added" popup shows over the reading-list item. */
    fun onAddToReadingList(slug: String?) {
        JPLog.logDebug(getActivityName(this), "onAddToReadingList($slug)")
        lifecycleScope.launch { binding?.showReadingListPopup(null) }
    }

    /** An article was taken off the reading list. */
    fun onRemoveFromReadingList() {
        JPLog.logDebug(getActivityName(this), "onRemoveFromReadingList()")
    }

    /** An article was swiped off the reading-list screen; the reading-list source syncs it. */
    fun waitForSync() {
        JPLog.logDebug(getActivityName(this), "waitForSync()")
    }

    /** The reading-list screen came to the front: its first page, shown from the cache, is fetched anew. */
    fun onReadingListShown(fragment: Fragment) {
        JPLog.logDebug(getActivityName(this), "onReadingListShown(${fragment.javaClass.simpleName})")
        lifecycleScope.launch(Dispatchers.IO) {
            AccessCheckerFactory(this@ArticleListActivity).create().syncReadingList(0, ArticleLoader.ONLINE_WITH_FALLBACK)
        }
        binding?.navigationBottom?.menu?.findItem(R.id.navigation_bottom_reading_list)?.isChecked = true
    }

    override fun handleSectionSelected(itemToNavigate: SectionsItem, sectionMode: CallMode) {
        closeDrawer()
        val listFragment = currentFragment as? ArticleListFragment
        if (listFragment != null) {
            listFragment.handleSectionSelected(itemToNavigate, sectionMode)
        } else {
            lifecycleScope.launch { replaceFragment(ArticleListFragment(), itemToNavigate, sectionMode) }
        }
    }

    override fun onLoginRequested() {
        closeDrawer()
        lifecycleScope.launch { viewModel.authManager.login(WeakReference(this@ArticleListActivity)) }
    }

    /** Registration is offered on the sign-in server's login page. */
    override fun onRegisterRequested() = onLoginRequested()

    override fun onDebugMessage(message: String) = showSnackbarMessage(message)

    /** A single podcast show opens in the programs menu, as the only show of its own podcast section. */
    override fun onPodcastShowSelected(itemToNavigate: SectionsItem) =
        onPodcastAudioSelected(SectionsItem(itemToNavigate.id, itemToNavigate.title, "podcast_jppolaudio", null, listOf(itemToNavigate)))

    /** A podcast section opens its programs menu. */
    override fun onPodcastAudioSelected(itemToNavigate: SectionsItem) {
        closeDrawer()
        lifecycleScope.launch { replaceFragment(PodcastListsMenuFragment.newInstance(itemToNavigate)) }
    }

    /** A service page opens in the app. */
    override fun onServiceItemSelected(selItem: SectionsItem) {
        closeDrawer()
        val page = ServicePageFragment.newInstance(selItem.getDisplayTitle(this), selItem.urlWithFallback)
        servicePageReference = WeakReference(page)
        lifecycleScope.launch { replaceFragment(page) }
    }

    override fun onInAppBrowserRequested(section: SectionsItem) = openSectionUrl(section)

    /** Sections the app has no screen for yet open their url in the browser. */
    private fun openSectionUrl(section: SectionsItem) {
        closeDrawer()
        section.url?.let { openUri(this, Uri.parse(it)) }
    }

    /** An article is open on top of the lists. */
    fun isArticleViewShown(): Boolean = currentFragment is ArticleViewFragment

    /** The section's colour for the toolbar. */
    fun applySectionTheme(color: Int) {
        binding?.toolbar?.setBackgroundColor(color)
    }

    /** A list fragment made anew (empty back stack) opens on the section shown last. */
    fun selectBottomNavForTemplate(url: String?) {
        bestArticleListItem = viewModel.menu?.sections?.firstOrNull { it.urlWithFallback == url } ?: bestArticleListItem
    }

    /** The service page that was open is gone once the list's view is. */
    fun clearServiceReference() {
        servicePageReference = null
    }

    var servicePageReference: WeakReference<Fragment>? = null

    fun updateToolbar(title: String?, isDefault: Boolean, type: String? = null) {
        binding?.toolbar?.title = if (isDefault || title == null) getString(R.string.app_name) else title
    }

    suspend fun refreshData(loader: ArticleLoader): FetchStatus = coroutineScope {
        suspendCancellableCoroutine<FetchStatus> { continuation ->
            launch(Dispatchers.IO) {
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), before viewModel.refreshContent($loader)")
                val syncStatus = viewModel.refreshContent(loader)
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), after viewModel.refreshContent($loader): $syncStatus")
                // Fragment state is read on the main thread. A missing or non-list fragment yields
                // null, and no section is reloaded.
                val currentSectionURL = withContext(Dispatchers.Main) {
                    (currentFragment as? ArticleListFragment)?.getSectionUrl()
                }
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), currentSectionURL: $currentSectionURL")

                when (syncStatus) {
                    FetchStatus.OK -> {
                        // OK and CACHE reload the visible section. NO_NET leaves the shown content
                        // as is.
                        currentSectionURL?.let { viewModel.getContent(it, true) }
                        lifecycleScope.launch(Dispatchers.Main) { updateTime(loader) }
                    }
                    FetchStatus.CACHE -> {
                        currentSectionURL?.let { viewModel.getContent(it, true) }
                        lifecycleScope.launch(Dispatchers.Main) { showSyncStatus(loader, AppStringResources.loading_cache) }
                    }
                    FetchStatus.NO_NET -> {
                        lifecycleScope.launch(Dispatchers.Main) { showSyncStatus(loader, AppStringResources.loading_no_internet) }
                    }
                    // IGNORED only records a non-fatal crash, with no user-visible status, and
                    // still resumes with IGNORED.
                    FetchStatus.IGNORED -> JPLog.logCrash(Firebase.crashlytics, getActivityName(this@ArticleListActivity), IllegalStateException("refreshData sync request ignored (syncMethod: $loader).").fillInStackTrace())
                    FetchStatus.GENERAL_ERROR,
                    FetchStatus.TIMEOUT -> {
                        lifecycleScope.launch(Dispatchers.Main) {
                            showSyncStatus(loader, AppStringResources.loading_general_error)
                            // The error status is shown before the article state is cleared.
                            clearArticleState()
                        }
                    }
                }
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($loader), before resume")
                // This is the only resume on this path. It runs after the status handling is
                // queued but possibly before those Main-thread UI updates run, since
                // lifecycleScope jobs are not awaited.
                continuation.resume(syncStatus)
            }
            // Only a non-null cancellation cause is logged.
            continuation.invokeOnCancellation { e ->
                e?.let { JPLog.logCrash(crashlytics, getActivityName(this@ArticleListActivity), it.fillInStackTrace()) }
            }
        }
    }

    /** Hands the stored consent choices to analytics, performance, crash reports, tracking and ads. */
    override suspend fun handleConsentUpdate() = coroutineScope {
        suspendCancellableCoroutine { applyConsentSettings(this@ArticleListActivity, it) }
        consentManagement.run {
            suspendCancellableCoroutine {
                launch { applyAnalyticsSettings(isFirebasePerformanceEnabled(), isFirebaseAnalyticsEnabled(), this@ArticleListActivity, isGemiusCookiesEnabled(), isConsentDependentBannerAdsEnabled(), it) }
            }
        }
    }

    private fun logSettingsFailure(activity: ArticleListActivity, e: Exception) =
        JPLog.logCrash(
            activity.crashlytics,
            getActivityName(activity),
            e.fillInStackTrace()
        )

    private fun logSettingsFailureAndResume(
        activity: ArticleListActivity,
        e: Exception,
        continuation: CancellableContinuation<Unit>
    ) {
        logSettingsFailure(activity, e)
        continuation.resume(Unit)
    }

    private suspend fun applyAnalyticsSettings(
        performanceEnabled: Boolean,
        analyticsEnabled: Boolean,
        activity: ArticleListActivity,
        trackingEnabled: Boolean,
        adsEnabled: Boolean,
        continuation: CancellableContinuation<Unit>
    ) = coroutineScope {
        // A throwing setter skips every setter after it.
        try {
            Firebase.performance.isPerformanceCollectionEnabled = performanceEnabled
            Firebase.analytics.setAnalyticsCollectionEnabled(analyticsEnabled)
            activity.analyticsFacade.setTrackingEnabled(trackingEnabled)
            activity.analyticsFacade.setAdsEnabled(adsEnabled)
        } catch (e: Exception) {
            launch(Dispatchers.IO) {
                logSettingsFailure(activity, e)
            }
            // Continue with rest of settings code, don't throw exception!
        }
        // This always resumes, even after a failure, so the awaiting caller never hangs. The IO
        // log job may still be running at this point.
        continuation.resume(Unit)
    }

    companion object {
        /** The activity made last: Android hands the media-button receiver only the application. */
        var current = WeakReference<ArticleListActivity>(null)
    }
}
