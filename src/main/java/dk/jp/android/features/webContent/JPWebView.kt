/*
 * Embeds a piece of web content, either an HTML block or a URL, as a list item that also acts as
 * an AdContainer. bindContent stores the item, and loadAdContent applies the stored measured
 * height and starts loadWithTimeout. loadWithTimeout runs the consent check, then loadContent,
 * which goes through configureWebView and sets up the settings, the JavaScript height bridge and
 * the clients. Once a page finishes, render polling and later taps or redraws inject JavaScript
 * that reports the page height back through HeightBridge, and setDesiredHeight turns that into
 * layout params. Load flags, per-orientation heights and placeholders found through the parent's
 * binding are shared by all of these steps.
 */
package dk.jp.android.features.webContent

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.FullscreenDialogFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import app.content.items.WebContentItem
import webview.BaseWebView
import webview.WebViewSize
import app.article.html.ArticleHtmlParser
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import consent.AbstractConsentManagement
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import app.config.CookieWallReplacementHandler
import app.util.AnalyticsFacade
import app.util.findArticleListActivity
import app.util.getLifecycleScope
import app.util.openUrl
import app.util.removeFromParent
import app.util.toVisibility
import app.util.coroutineScope as viewScope
import dk.jp.android.BuildFlags
import dk.jp.android.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import databinding.WebContentFrameBinding
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerContent

// A WebView for displaying web content like tweets and Instagram images.
//
// @param context The current Context this view is attached to
// @param attrs AttributeSet of this view. Attributes declared in the xml with this view will be defined in the attrs set
// @param defStyleAttr Default style attribute.
//
class JPWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseWebView(context, attrs, defStyleAttr), AdContainer {

    /**
     * Log tag used by the debug and crash logging in this class.
     */
    companion object {
        private val TAG: String = JPWebView::class.java.simpleName
    }

    private val orientation: Int get() = resources.configuration.orientation

    /**
     * On API 28 and later the delayed callbacks below are posted to the WebView's own looper, so
     * they run on the thread the WebView belongs to; older versions fall back to the main looper.
     */
    private val looper: Looper
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) webViewLooper else Looper.getMainLooper()

    /**
     * Counts redraws while canCheckForElementLoad is set; invalidate requests a height update once
     * the count reaches ten.
     */
    private var invalidateCount = 0

    /**
     * Supplies replacement HTML that shouldLoadContent shows in place of content the user has not
     * consented to.
     */
    lateinit var consentWallReplacementHandler: CookieWallReplacementHandler

    /**
     * The item given to bindContent or loadWithTimeout; the retry button, the 25-second timeout
     * retry, the height-driven resize and awaitConsentCheck's isEnabled shortcut all read it.
     */
    private var pendingContent: WebContentItem? = null

    /**
     * Rebinds the parent view on every access, so it is null while the view has no parent and
     * every placeholder access below then does nothing.
     */
    private val layoutBinding get() = (parent as? View)?.let { WebContentFrameBinding.bind(it) }

    private val loadingPlaceholder get() = layoutBinding?.loadingPlaceholder

    private val offlinePlaceholder get() = layoutBinding?.offlinePlaceholder

    private val consentPlaceholder get() = layoutBinding?.consentPlaceholder

    private val parentView get() = parent as? View

    /**
     * Only setupLoadingPlaceholder(true) sets this to true; the timeout and the render polling
     * check it to decide whether to retry or show the error.
     */
    private var loadedSuccessfully = false
    /**
     * Set once the page reports 100 percent progress; taps only trigger a height recheck while
     * this is true.
     */
    var finishedRendering = false
    /**
     * Set by loadHtml; in this mode stored heights become WRAP_CONTENT and the loading placeholder
     * is skipped.
     */
    var loadingFromHtmlBlock = false
        private set
    /**
     * Enables the redraw counter in invalidate; set when rendering completes and cleared at the
     * start of each load.
     */
    var canCheckForElementLoad = false

    /**
     * Heights chosen by setDesiredHeight for each orientation, so a rotation can restore the
     * matching height; WRAP_CONTENT marks a height that is not yet known.
     */
    private var landscapeHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var portraitHeight = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * The laid-out heights recorded by onMeasured; loadAdContent and loadWithTimeout apply them
     * before content loads so the row keeps its size.
     */
    private var measuredLandscapeHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var measuredPortraitHeight = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * True while the fullscreen video fragment is attached; height updates are skipped then so the
     * fullscreen layout is not reported as the embed height.
     */
    private val inFullscreen: Boolean get() = mainActivity?.supportFragmentManager?.findFragmentByTag("FULLSCREEN_DIALOG_FRAGMENT_TAG") != null

    lateinit var abstractConsentManagement: AbstractConsentManagement

    /**
     * Used only by the connectivity check in configureWebView, so HTML blocks can load while
     * offline.
     */
    private val loadingFromUrl: Boolean get() = !loadingFromHtmlBlock

    lateinit var jpTracking: AnalyticsFacade

    /** The app's singletons an embed needs; list content makes the view, not Hilt. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Services {
        fun consentManagement(): AbstractConsentManagement
        fun cookieWallReplacementHandler(): CookieWallReplacementHandler
        fun analyticsFacade(): AnalyticsFacade
    }

    /**
     * Fills the lateinit services from the application-level Hilt entry point at construction,
     * before any load method can read them.
     */
    init {
        EntryPointAccessors.fromApplication(context, Services::class.java).let {
            abstractConsentManagement = it.consentManagement()
            consentWallReplacementHandler = it.cookieWallReplacementHandler()
            jpTracking = it.analyticsFacade()
        }
    }

    // Shows either the loading placeholder or the web view itself and hides the other placeholders.
    private fun setupLoadingPlaceholder(hasLoadedSuccessfully: Boolean) {
        // Content counts as displayable once loaded or when it comes from an HTML block.
        val shouldDisplay = hasLoadedSuccessfully || loadingFromHtmlBlock

        // Runs first so that a view with no known height gets a 16:9 default before the
        // placeholder becomes visible.
        applyDefaultHeight()
        // Loading placeholder should be visible if not succeed & not loading from HTML
        loadingPlaceholder?.visibility = (!shouldDisplay).toVisibility()

        // All other placeholders should be hidden
        offlinePlaceholder?.isVisible = false
        consentPlaceholder?.isVisible = false

        // The web view is only shown when there is something to display.
        visibility = shouldDisplay.toVisibility()
        // This is the only place loadedSuccessfully becomes true, and only when the caller passes
        // true.
        loadedSuccessfully = hasLoadedSuccessfully
    }

    // Shows the offline placeholder with the given message and a retry button.
    private fun setupErrorPlaceholder(errorMessageId: Int = R.string.loading_general_error) {
        // Hide loading placeholder
        loadingPlaceholder?.isVisible = false

        // Hide consent placeholder
        consentPlaceholder?.isVisible = false

        // The retry button reloads pendingContent through loadContent and re-enables loadAllowed,
        // so a later timeout may retry once more; it does not repeat the consent check.
        offlinePlaceholder?.let { placeholder ->
            layoutBinding?.apply {
                errorText.text = placeholder.context.getString(errorMessageId)
                retryButton.setOnClickListener {
                    // Allow a new timed retry and reload the content
                    pendingContent?.let { webContent ->
                        loadAllowed = true
                        loadContent(webContent)
                    }
                }
            }

            placeholder.isVisible = true
        }
        // INVISIBLE rather than GONE, so the view keeps its space while the offline placeholder
        // covers it.
        isInvisible = true

        loadedSuccessfully = false
        finishedRendering = false
    }

    // Loads JPWebView given a url
    private fun loadUrlContent(url: String) {
        // Resets the flags so the timeout and render polling treat this as a fresh load.
        loadedSuccessfully = false
        canCheckForElementLoad = false
        // Configure webview including client if needed
        if (configureWebView()) {
            loadUrl(url)
        }
    }

    // Loads JPWebView given internal html
    fun loadHtml(html: String) {
        loadedSuccessfully = false
        canCheckForElementLoad = false
        // Marks HTML mode before configureWebView runs, so setupLoadingPlaceholder shows the view
        // at once and skips the loading placeholder.
        loadingFromHtmlBlock = true
        // Configure webview including client if needed
        if (configureWebView()) {
            // Pick a base url matching the embedded content
            val baseUrl = if (html.contains("instagram.com")) {
                "https://www.instagram.com"
            } else if (html.contains("twitter.com")) {
                "https://www.twitter.com"
            } else if (html.contains("https://modules.wearehearken.eu")) {
                "https://modules.wearehearken.eu"
            } else {
                // The hosts are tested in order, so HTML mentioning both instagram.com and
                // twitter.com gets the Instagram base; a blank resource yields a null base URL,
                // which WebView replaces with about:blank.
                resources.getString(R.string.desktoplink_host).takeIf { it.isNotBlank() }?.let { "https://$it" }
            }
            // A null encoding and a null history URL are passed, so WebView uses its defaults for
            // both.
            loadDataWithBaseURL(baseUrl, html, "text/html", null, null)
        }
    }

    fun loadContent(content: WebContentItem) {
        // Low memory is checked first and shows the error placeholder; HTML content wins over a
        // URL, and an item with neither does nothing. A null lowMemory, meaning no
        // ActivityManager, counts as not low.
        when {
            lowMemory == true -> setupErrorPlaceholder()
            content.content != null -> loadHtml(content.content)
            content.url != null -> loadUrlContent(content.url)
        }
    }

    // Whether the system reports low memory; null if the activity manager is unavailable
    private val lowMemory: Boolean?
        get() {
            // getMemoryInfo fills the MemoryInfo object passed to it; its lowMemory flag is the
            // system's own low-memory verdict.
            val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            return actManager?.let {
                val memoryInfo = ActivityManager.MemoryInfo()
                it.getMemoryInfo(memoryInfo)
                memoryInfo.lowMemory
            }
        }

    // Sets the height of the JPWebView depending on orientation
    private fun setCalculatedHeight(calculatedHeight: Int) {
        // HTML blocks always store WRAP_CONTENT; orientations other than portrait and landscape
        // store nothing.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> portraitHeight = if (loadingFromHtmlBlock) ViewGroup.LayoutParams.WRAP_CONTENT else calculatedHeight
            Configuration.ORIENTATION_LANDSCAPE -> landscapeHeight = if (loadingFromHtmlBlock) ViewGroup.LayoutParams.WRAP_CONTENT else calculatedHeight
        }
    }

    // Calculates the height from the orientation
    private val calculatedHeight get() = getSizeForOrientation(orientation).declaredHeight

    /**
     * Example: landscape, URL mode, landscapeHeight 600 and measuredLandscapeHeight 540 give
     * WebViewSize(600, 540); in HTML mode the declared height is WRAP_CONTENT.
     */
    override fun getSizeForOrientation(orientation: Int): WebViewSize {
        val calculatedHeight = if (loadingFromHtmlBlock) ViewGroup.LayoutParams.WRAP_CONTENT else if (orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeHeight else portraitHeight
        val measuredHeight = if (orientation == Configuration.ORIENTATION_LANDSCAPE) measuredLandscapeHeight else measuredPortraitHeight
        return WebViewSize(calculatedHeight, measuredHeight)
    }

    // Called from the html content if its succesfuly loaded
    private inner class HeightBridge {
        /**
         * Called by the page through the "WebViewResizer" name registered in configureWebView. The
         * call arrives off the UI thread, so the work is moved to Main on the lifecycle scope.
         */
        @JavascriptInterface
        fun processHeight(visibleHeight: Float, scrollHeight: Float) {
            getLifecycleScope(context).launch(Dispatchers.Main) {
                if (!inFullscreen) {

                    // A height report means the page is alive, so it counts as a successful load
                    // and the web view is shown.
                    setupLoadingPlaceholder(true)

                    val currentVisibleHeight = visibleHeight.toIntSafe()

                    val currentScrollHeight = scrollHeight.toIntSafe()

                    // Example: clientHeight 300.4 and scrollHeight 512.6 round to 300 and 513, so
                    // 513 is used.
                    val newVisibleHeight = max(currentVisibleHeight, currentScrollHeight)

                    // HTML blocks and non-positive heights fall back to WRAP_CONTENT; URL content
                    // gets an explicit pixel height, so 513 at density 2.625 becomes ceil(1346.6)
                    // = 1347 px.
                    if (loadingFromHtmlBlock || newVisibleHeight <= 0) {

                        // needsHeightCheck limits the resize reload to one per check cycle;
                        // loadWithTimeout and the delayed callback in checkRenderProgress set it
                        // back to true.
                        if (needsHeightCheck && loadingFromHtmlBlock && newVisibleHeight > 0) {

                            // Reload the HTML once with the measured height applied to it
                            if (newVisibleHeight != height) {
                                needsHeightCheck = false

                                pendingContent?.let { webContent ->
                                    webContent.content?.let { content ->
                                        val resizedHtml = ArticleHtmlParser.resizeIframeHtml(content, newVisibleHeight)
                                        // Rebuilds the stored item around the resized markup,
                                        // keeping isExpandable and isEnabled, so later retries
                                        // reload the resized HTML.
                                        pendingContent = WebContentItem(webContent.isExpandable, resizedHtml, isEnabled = webContent.isEnabled)
                                        loadHtml(resizedHtml)
                                    }
                                }
                            }

                        }

                        // Update view's height
                        setDesiredHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

                    } else {

                        // Update view's height
                        setDesiredHeight(newVisibleHeight.toFloat().dpToPx())

                    }
                }
            }
        }
    }

    /**
     * Set to true by loadWithTimeout and by the delayed callback in checkRenderProgress;
     * HeightBridge clears it when it reloads resized HTML.
     */
    private var needsHeightCheck = true

    /**
     * Allows one automatic retry per load: the timeout uses it up, and the retry button and the
     * consent placeholder path set it back.
     */
    private var loadAllowed = true

    /**
     * Suspends until the Main-thread block has run the consent check and started the load, so it
     * returns once loading begins, not when the page finishes.
     */
    private suspend fun loadWithTimeout(content: WebContentItem): Unit = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                pendingContent = content
                needsHeightCheck = true

                // Apply consent logic and load content
                if (shouldLoadContent(content)) {
                    onResume()
                    // Applies the last measured height as the minimum so the row does not collapse
                    // while content reloads.
                    setMinimumHeight(getSizeForOrientation(resources.configuration.orientation).measuredHeight)
                    if (loadedSuccessfully) {
                        // We are already loaded successfully, just update the height
                        setupLoadingPlaceholder(true)
                        requestHeightUpdate()
                    } else {
                        setupLoadingPlaceholder(loadedSuccessfully)
                        // Clears the previous page before loading, so old content is not shown
                        // while the new content loads.
                        loadUrl("about:blank")
                        loadContent(content)
                    }
                    // Retry once if nothing has loaded in time, then show the error placeholder
                    Handler(looper).postDelayed({
                        // Example: the first timeout with loadAllowed true clears it and restarts
                        // loadWithTimeout with the latest pendingContent; if that attempt also
                        // times out, the error placeholder is shown.
                        if (!loadedSuccessfully) {
                            if (loadAllowed) {
                                loadAllowed = false
                                // The view's scope: the one this timer was set in has ended by now
                                viewScope.launch(Dispatchers.Default) {
                                    loadWithTimeout(pendingContent ?: content)
                                }
                            } else {
                                setupErrorPlaceholder()
                            }
                        }
                    }, 25_000L)
                }
                // Resume the coroutine
                continuation.resume(Unit)
            }
            // Runs only if the coroutine is cancelled; the cause is sent to Crashlytics.
            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) {
                    JPLog.logCrash(Firebase.crashlytics, TAG, throwable)
                }
            }
        }
    }

    // Expandable content is always allowed, anything else needs a consent check
    suspend fun isContentAllowed(webContent: WebContentItem): Boolean {
        // Non-expandable items wait for awaitConsentCheck.
        if (!webContent.isExpandable) {
            return awaitConsentCheck()
        }
        return true
    }

    /**
     * Returns the consent result even when replacement HTML is loaded, so loadWithTimeout neither
     * loads the original content nor starts its timer in that case.
     */
    private suspend fun shouldLoadContent(webContent: WebContentItem): Boolean {
        val shouldLoadContent = isContentAllowed(webContent)
        if (shouldLoadContent) {
            consentPlaceholder?.isVisible = false
        } else {
            // Get replacement content from handler
            consentWallReplacementHandler.currentValue?.let {
                // With replacement HTML available, it is loaded as an HTML block in place of the
                // blocked content.
                consentPlaceholder?.isVisible = false
                loadHtml(it)

            } ?: run {
                // Hide all placeholders
                loadingPlaceholder?.isVisible = false
                offlinePlaceholder?.isVisible = false

                // Without replacement HTML, the consent placeholder's button opens the consent
                // dialog on the hosting activity.
                consentPlaceholder?.let { consentPlaceholder ->
                    layoutBinding?.consentButton?.setOnClickListener {
                        // The activity is passed as a WeakReference, so the consent dialog does
                        // not keep it alive.
                        mainActivity?.let { it.consentManagement.showCmpWithContext(WeakReference(it)) }
                    }

                    consentPlaceholder.isVisible = true
                }
                isInvisible = true

                // Stop loading
                stopLoading()

                // Clearing the load flags and re-enabling loadAllowed lets the next attempt after
                // consent start from scratch.
                loadedSuccessfully = false
                finishedRendering = false
                // Reset load allowed
                loadAllowed = true
            }
        }
        return shouldLoadContent
    }

    /**
     * Reads consent on Main and resumes with the result; the coroutineScope waits for that
     * launched block before returning.
     */
    suspend fun awaitConsentCheck(): Boolean = coroutineScope {
        suspendCancellableCoroutine<Boolean> { cont ->
            // Perform the consent check on the Main (UI) thread
            launch(Dispatchers.Main) {
                // Consent counts as given if the build skips the check, if the item itself is
                // enabled, or if the consent manager is initialised and allows external web
                // content.
                val hasConsent =
                    !BuildFlags.consentCheckEnabled || (pendingContent?.isEnabled == true) ||
                        (::abstractConsentManagement.isInitialized && abstractConsentManagement.isExternalWebContentEnabled())
                // Resume the coroutine with the consent result
                cont.resume(hasConsent)
            }
            cont.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logCrash(Firebase.crashlytics, TAG, cause.fillInStackTrace())
                }
            }
        }
    }

    /**
     * Found from the parent's context, so it is null while the view has no parent.
     */
    private val mainActivity: ArticleListActivity? get() = parentView?.context?.let { findArticleListActivity(it) }

    /**
     * Orientations other than portrait and landscape are ignored.
     */
    fun storeMeasuredHeight(height: Int, orientation: Int) = when (orientation) {
        Configuration.ORIENTATION_PORTRAIT -> measuredPortraitHeight = height
        Configuration.ORIENTATION_LANDSCAPE -> measuredLandscapeHeight = height
        else -> {}
    }

    // Converts dp to px depending on screen density
    private fun Float.dpToPx(): Int = ceil(this * resources.displayMetrics.density).roundToInt()

    // Converts float to integer. Returns 0 on catch of exception.
    private fun Float.toIntSafe(): Int = try {
        // roundToInt throws on NaN, so a NaN height from the page becomes 0, which HeightBridge
        // treats as no height.
        roundToInt()
    } catch (e: Exception) {
        0
    }

    // Requests the height to be calculated and sent back to the application.
    fun requestHeightUpdate() {
        // The script calls the bridge's processHeight with the body's client and scroll heights.
        if (!inFullscreen) {
            loadUrl(
                "javascript:window.WebViewResizer.processHeight(" +
                        "document.body.clientHeight, " +
                        "document.body.scrollHeight" +
                ");"
            )
        }
    }

    /**
     * Clearing finishedRendering for HTML blocks stops taps from triggering height checks until
     * rendering completes again.
     */
    override fun onAdReset() {
        if (loadingFromHtmlBlock) {
            finishedRendering = false
        }
    }

    override fun onAdPaused() {
        onPause()
    }

    /**
     * Resumes the WebView and, for HTML blocks, waits for rendering to finish again before taps
     * trigger height checks.
     */
    override fun onAdResumed() {
        onResume()

        if (loadingFromHtmlBlock) {
            finishedRendering = false
        }
    }

    /**
     * Two extra height requests, 2 s and 4 s after loading starts, catch content that grows after
     * its first report.
     */
    fun scheduleHeightRetries() {
        Handler(looper).postDelayed({ requestHeightUpdate() }, 2000L)
        Handler(looper).postDelayed({ requestHeightUpdate() }, 4000L)
    }

    /**
     * Only removes the view from its parent; unlike handleOnDestroy it neither stops loading nor
     * destroys the WebView.
     */
    override fun detach() {
        removeFromParent()
    }

    override fun destroy() {
        finishedRendering = false
        super.destroy()
    }

    /**
     * Exposes the bound item to the container host.
     */
    override val cachedContent: WebContentItem?
        get() = pendingContent

    /**
     * Only stores a WebContentItem; nothing loads until loadAdContent. Any other content type is
     * rejected with false.
     */
    override fun bindContent(adContent: BannerContent): Boolean {
        return if (adContent is WebContentItem) {
            pendingContent = adContent
            true
        } else {
            false
        }
    }

    override fun canExpand(): Boolean = false

    /**
     * Uses the height measured for the current orientation so the row keeps its earlier size.
     */
    override fun loadAdContent() {
        // Apply the measured height right away
        val height = getSizeForOrientation(resources.configuration.orientation).measuredHeight
        minimumHeight = height
        // Writes layoutParams directly, so the view must already have layout params; the change
        // takes effect on the next layout pass.
        layoutParams.height = height

        // Load actual content with consent
        viewScope.launch(Dispatchers.Main) {
            pendingContent?.let { content ->
                loadWithTimeout(content)
            }
        }
        scheduleHeightRetries()
    }

    /**
     * Records the current height under the current orientation for later reuse.
     */
    override fun onMeasured() = storeMeasuredHeight(height, orientation)

    /**
     * Stops loading, then destroys and detaches the view.
     */
    override fun handleOnDestroy() {
        stopLoading()
        // Each step has its own try block, so a failure in destroy is logged and removeFromParent
        // still runs.
        try {
            destroy()
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace(), "handleOnDestroy(), destroy() failed")
        }
        try {
            removeFromParent()
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace(), "handleOnDestroy(), removeFromParent() failed")
        }
    }

    // Creates and configures the webview client used by the JP webview. Returns true if it makes sense to load the content
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun configureWebView(): Boolean {
        try {
            // Uses the analytics user agent when one is present and only writes it when it
            // differs; a failure is logged and loading continues.
            jpTracking.userAgent?.let { currentUserAgent ->
                if (settings.userAgentString != currentUserAgent) {
                    settings.userAgentString = currentUserAgent
                }
            }
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
        }

        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // No internet connection while loading from a url
        if (loadingFromUrl && !NetworkConnectivityMonitor.instance.isConnected()) {
            // Offline URL loads show the no-connection message and return false, so the caller
            // never calls loadUrl.
            setupErrorPlaceholder(R.string.webview_missing_internetconnection)
            return false
        }

        // Try to display loading placeholder while loading content
        setupLoadingPlaceholder(false)

        // Web content debugging is controlled by a build flag
        WebView.setWebContentsDebuggingEnabled(BuildFlags.webContentsDebuggingEnabled)

        // Console messages from the page go to the debug log; returning true marks them as
        // handled.
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                JPLog.logDebug(TAG, "${consoleMessage.messageLevel()}: ${consoleMessage.message()} at ${consoleMessage.sourceId()} : ${consoleMessage.lineNumber()}")
                return true
            }

            // A FrameLayout custom view, such as fullscreen video, is shown in a tagged fullscreen
            // fragment; a second request while fullscreen hides instead.
            override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                if (view is FrameLayout) {
                    if (inFullscreen) {
                        onHideCustomView()
                    } else {
                        // The fragment tag is the one that inFullscreen and onHideCustomView look
                        // up.
                        mainActivity?.supportFragmentManager?.beginTransaction()?.apply {
                            add(FullscreenDialogFragment.newInstance(view, callback), "FULLSCREEN_DIALOG_FRAGMENT_TAG")
                            setReorderingAllowed(true)
                            commit()
                        }
                        super.onShowCustomView(view, callback)
                    }
                }
            }

            // Removes the fullscreen fragment if present, then lets WebChromeClient finish hiding
            // the view.
            override fun onHideCustomView() {
                if (inFullscreen) {
                    mainActivity?.supportFragmentManager?.let { fragmentManager ->
                        fragmentManager.findFragmentByTag("FULLSCREEN_DIALOG_FRAGMENT_TAG")?.also {
                            fragmentManager.beginTransaction().remove(it).commit()
                        }
                    }
                }
                super.onHideCustomView()
            }
        }

        with(settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Third-party cookies are accepted for this view.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this@JPWebView, true)
            setGeolocationEnabled(false)
        }
        // The name must match window.WebViewResizer in requestHeightUpdate's script.
        addJavascriptInterface(HeightBridge(), "WebViewResizer")

        // The WebViewClient is assigned inside a coroutine launched on Main through the lifecycle
        // scope.
        getLifecycleScope(context).launch(Dispatchers.Main) {
            webViewClient = object : WebViewClient() {

                // Polls the render progress and shows the error placeholder when it runs out of retries
                private fun checkRenderProgress(remainingRetries: Int) {
                    // Polls every 500 ms up to 20 times, about 10 s. At 100 percent it enables
                    // redraw counting, marks rendering finished and schedules a height check 2 s
                    // later; once retries run out without a successful load it shows the error.
                    if (remainingRetries > 0) {
                        if (progress == 100) {
                            canCheckForElementLoad = true
                            Handler(looper).postDelayed({
                                needsHeightCheck = true
                                requestHeightUpdate()
                            }, 2000L)
                            finishedRendering = true
                        } else {
                            Handler(looper).postDelayed({
                                checkRenderProgress(remainingRetries - 1)
                            }, 500L)
                        }
                    } else if (!loadedSuccessfully) {
                        setupErrorPlaceholder()
                    }
                }

                // Only main-frame errors show the error placeholder; failed subresources such as
                // images are ignored.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true && view != null) {
                        try {
                            setupErrorPlaceholder()
                        } catch (e: Exception) {
                            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
                        }
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // A finished page counts as loaded, which also hides the loading placeholder.
                    setupLoadingPlaceholder(true)

                    // Start polling until we're done with a 2 second delay after rendering ends
                    checkRenderProgress(20)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                    // Returning false lets the WebView load the URL itself; a request without a
                    // URL or scheme is left to it.
                    val url = request?.url ?: return false

                    val scheme = url.scheme?.lowercase(Locale.ROOT) ?: return false

                    when (scheme) {
                        "http", "https" -> {
                            // Subframe navigations and navigations without a user gesture stay
                            // inside the WebView; only tapped main-frame links may leave it.
                            if (!request.isForMainFrame || !request.hasGesture()) {
                                return false
                            }
                            // Links with the same origin as the current page stay in the web view
                            url.toString().toHttpUrlOrNull()?.let { newUrl ->
                                this@JPWebView.url?.toHttpUrlOrNull()?.let { currentUrl ->
                                    val sameOrigin = try {
                                        Triple(newUrl.scheme, newUrl.host, newUrl.port) ==
                                            Triple(currentUrl.scheme, currentUrl.host, currentUrl.port)
                                    } catch (e: Exception) {
                                        JPLog.logCrash(Firebase.crashlytics, TAG, e)
                                        false
                                    }
                                    if (sameOrigin) {
                                        return false
                                    }
                                }
                            }
                            // Links to other origins open through openUrl and return true so the
                            // WebView does not load them; file links are blocked by returning true
                            // without opening anything.
                            parentView?.context?.let { openUrl(it, url.toString()) }
                            return true
                        }
                        "file" -> return true
                        "mailto" -> {
                            // mailto links go to an email app; if none is installed, a snackbar
                            // names the scheme.
                            val intent = Intent(Intent.ACTION_SENDTO, url)
                            try {
                                parentView?.context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                intent.scheme?.also { scheme ->
                                    mainActivity?.apply {
                                        showSnackbarMessage(getString(R.string.activity_not_found, scheme))
                                    }
                                }
                            } catch (e: Exception) {
                                JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
                            }
                            return true
                        }
                        else -> {
                            // Any other scheme is left to the WebView.
                            return false
                        }
                    }
                }
            }
        }

        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // After rendering, a tap that may expand the content triggers a height recheck.
        if (finishedRendering && event?.action == MotionEvent.ACTION_UP) {
            // Re-check the height shortly after a tap
            Handler(looper).postDelayed({ requestHeightUpdate() }, 500L)
        }
        return super.onTouchEvent(event)
    }

    /**
     * While canCheckForElementLoad is set, redraws are counted; once ten have been counted, the
     * next one requests a height update and turns the check off.
     */
    override fun invalidate() {
        super.invalidate()
        if (canCheckForElementLoad) {
            if (invalidateCount >= 10) {
                requestHeightUpdate()
                canCheckForElementLoad = false
            } else {
                invalidateCount++
            }
        }
    }

    /**
     * A non-positive height, such as WRAP_CONTENT, falls back to the stored height for the current
     * orientation. Example: URL mode, portrait, portraitHeight 900, called with WRAP_CONTENT,
     * gives 900.
     */
    fun setDesiredHeight(newHeight: Int) {
        // In HTML mode calculatedHeight is WRAP_CONTENT, so the height stays WRAP_CONTENT and the
        // later branch requests a layout.
        val newHeight = if (newHeight > 0) newHeight else calculatedHeight

        // Save for landscape / portrait layout
        setCalculatedHeight(newHeight)
        // Change height for current layout
        val params = layoutParams
        // In a ConstraintLayout the standard minimum height is applied as well, so a
        // match-constraint height cannot shrink below it.
        params.height = newHeight
        (params as? ConstraintLayout.LayoutParams)?.matchConstraintMinHeight =
            resources.getDimensionPixelSize(R.dimen.webview_minimum_standard_height)
        layoutParams = params

        // Keep a known height as the minimum height
        if (newHeight > 0) {
            // A positive height becomes the minimum so the view keeps its size while the page
            // reloads.
            minimumHeight = newHeight
        } else {
            requestLayout()
        }
    }

    /**
     * Acts only when no positive height is stored for the current orientation.
     */
    fun applyDefaultHeight() {
        if (calculatedHeight <= 0) {
            // 16:9 of the screen width in portrait or of the screen height in landscape; for
            // example, a 1080 px wide portrait screen gives ceil(607.5) = 608 px.
            val aspectRatioHeight = ceil((if (orientation == Configuration.ORIENTATION_LANDSCAPE) resources.displayMetrics.heightPixels else resources.displayMetrics.widthPixels) * 9f / 16f).roundToInt()
            setDesiredHeight(if (loadingFromHtmlBlock) ViewGroup.LayoutParams.WRAP_CONTENT else aspectRatioHeight)
        }
    }
}
