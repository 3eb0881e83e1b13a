/*
 * A FrameLayout that hosts at most one Google Ad Manager banner for a bound BannerAds item and
 * reports how its load went. bindContent caches the content and runs loadAd, which calls
 * prepareAdView to check the build flag, the small-screen ad, its ad unit id and the sizes that
 * fit the screen, then reuses or rebuilds the child AdManagerAdView before the ad-free access
 * check. AdEventListener turns SDK callbacks into LoadState values through applyViewState.
 * applyViewState stores each state in viewStateFlow and passes it to a ContentView four parents
 * up. Lifecycle calls find the child ad view by scanning children, and destroy resets the
 * container so a new bindContent is needed.
 */
package dk.jp.android.features.bannerAds

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlinx.coroutines.flow.MutableStateFlow
import recyclerviewviewstorage.LoadState
import app.util.toGoogleSizes
import app.util.RepositoryHolder
import app.util.matchesAdConfig
import app.util.removeFromParent
import dk.jp.android.BuildFlags
import dk.jp.android.R.dimen as DimenRes
import androidx.core.view.children
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerContent
import recyclerviewviewstorage.ContentView

class AdManagerAdViewCompat @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), AdContainer {

    /**
     * Set only when bindContent gets a BannerAds and cleared by destroy; refresh reloads or
     * re-reports from this value.
     */
    override var cachedContent: BannerContent? = null
        private set
    /**
     * Built once and reused for every loadAd call on this container.
     */
    private val adRequest = AdManagerAdRequest.Builder().build()

    /**
     * Starts as UNINITIATED. refresh reloads in that state and in HIDE, and isFailedOrDisabled
     * reads ERROR and DISABLED from it.
     */
    private val viewStateFlow = MutableStateFlow(LoadState.UNINITIATED)

    /**
     * Changes only the stored state; the ContentView is not told and the ad view is left as it is.
     */
    override fun disable() {
        viewStateFlow.value = LoadState.DISABLED
    }

    /**
     * The result is loadAd's, so true means a request was sent, not that an ad loaded. Other
     * content types return false and leave the cache unchanged.
     */
    override fun bindContent(content: BannerContent): Boolean =
        when (content) {
            is BannerAds -> {
                cachedContent = content
                loadAd(bannerAds = content)
            }
            else -> false
        }

    /**
     * Example: after onAdClosed the state is HIDE, so the cached ad is loaded again; after
     * onAdLoaded it is SHOW, so SHOW is just sent to the frame again with no new request. Both
     * paths end by resuming the ad view.
     */
    override fun refresh() {
        val viewState = viewStateFlow.value
        if (viewState != LoadState.UNINITIATED && viewState != LoadState.HIDE) {
            (cachedContent as? BannerAds)?.let { applyViewState(it, viewStateFlow.value) }
        } else {
            // Load failures here are logged rather than thrown to the caller.
            try {
                val content = cachedContent
                if (content is BannerAds) {
                    loadAd(bannerAds = content)
                }
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
            }
        }
        resume()
    }

    override fun resume() {
        try {
            getAdManagerAdView()?.resume()
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
        }
    }

    /**
     * Unlike pauseSafely, this does not catch exceptions from the SDK.
     */
    override fun pause() {
        getAdManagerAdView()?.pause()
    }

    override fun isFailedOrDisabled(): Boolean =
        viewStateFlow.value.let { it == LoadState.ERROR || it == LoadState.DISABLED }

    /**
     * Each step has its own try so a failure in one still lets the later steps run. With
     * cachedContent null, refresh does nothing until bindContent is called again.
     */
    override fun destroy() {
        try {
            getAdManagerAdView()?.destroy()
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics = Firebase.crashlytics,
                tag = TAG,
                throwable = e.fillInStackTrace(),
                message = "handleOnDestroy(), getAdManagerAdView()?.destroy() failed")
        }

        cachedContent = null
        viewStateFlow.value = LoadState.UNINITIATED
        try {
            removeAllViews()
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics = Firebase.crashlytics,
                tag = TAG,
                throwable = e.fillInStackTrace(),
                message = "handleOnDestroy(), removeAllViews() failed")
        }
        try {
            removeFromParent()
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics = Firebase.crashlytics,
                tag = TAG,
                throwable = e.fillInStackTrace(),
                message = "handleOnDestroy(), removeFromParent() failed")
        }
    }

    override fun pauseSafely() {
        try {
            getAdManagerAdView()?.pause()
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
        }
    }

    /**
     * Same behaviour as pause.
     */
    override fun pauseAdView() {
        getAdManagerAdView()?.pause()
    }

    /**
     * Detaches and frees the ad view; the load state stays, so only a HIDE state or a new
     * bindContent builds another.
     */
    override fun clear() {
        getAdManagerAdView()?.let {
            it.removeFromParent()
            it.destroy()
        }
    }

    /**
     * The orientation argument is not used; the current stored state is returned.
     */
    fun getViewState(viewOrientation: Int): LoadState = viewStateFlow.value

    /**
     * Returns true once a request is sent; the result comes back later through AdEventListener.
     */
    private fun loadAd(
        bannerAds: BannerAds,
    ): Boolean {

        if (!prepareAdView(bannerAds)) {
            return false
        }

        // Application context for the repository, so the holder does not keep this view's context.
        val context = context.applicationContext
        val userAccessFlow = RepositoryHolder(context).repository.observeAccessData()
        // Reads the access value once, so later access changes do not affect this load.
        val userAccessData = userAccessFlow.value

        if (userAccessData.hasAdFreeAccess) {
            applyViewState(bannerAds, LoadState.DISABLED)
            JPLog.logDebug(TAG, "hasAdFreeAccess is true")
            return false
        } else {
            // prepareAdView returning true means a child ad view exists here, so the request goes
            // to the view it kept or created.
            getAdManagerAdView()?.loadAd(adRequest)
        }
        return true
    }

    private fun prepareAdView(
        bannerAds: BannerAds,
    ): Boolean {
        // When the flag is off, the container is marked DISABLED and no ad view is built or
        // changed.
        if (!BuildFlags.uploadReleaseApk) {
            applyViewState(bannerAds, LoadState.DISABLED)
            JPLog.logDebug(TAG, "Google Ad Manager is disabled")
            return false
        }

        // A missing small-screen ad, or below a missing ad unit id, marks DISABLED; also applies
        // the state while returning false.
        val ad: BannerAd = bannerAds.getSmallScreen() ?: return false.also { applyViewState(bannerAds, LoadState.DISABLED) }

        val chosenAdUnitId = ad.getChosenAdUnitId(this.context) ?: return false.also { applyViewState(bannerAds, LoadState.DISABLED) }
        val layoutWidth = getLayoutWidth()
        // Sizes are converted against the width from getLayoutWidth; if none remain, the slot is
        // DISABLED.
        val googleSizes = ad.bannerAdSizes.toGoogleSizes(layoutWidth)
        if (googleSizes.isEmpty()) {
            applyViewState(bannerAds, LoadState.DISABLED)
            return false
        }


        val adManagerAdView = getAdManagerAdView()

        // When the current child does not match the chosen unit id and sizes, it is detached and
        // destroyed. That makes getAdManagerAdView return null, so the block below builds a
        // replacement.
        if (!adManagerAdView.matchesAdConfig(chosenAdUnitId, googleSizes)) {
            adManagerAdView?.removeFromParent()
            adManagerAdView?.destroy()
        }
        // Restore AdView if it does not exist (i.e. is null)
        return try {
            if (getAdManagerAdView() == null) {
                // The new view gets the sizes, the unit id and a listener that holds this
                // configuration for logging, then fills the width and wraps the height.
                AdManagerAdView(context).apply {
                    setAdSizes(*googleSizes.toTypedArray())
                    adUnitId = chosenAdUnitId
                    adListener = AdEventListener(ad, chosenAdUnitId, googleSizes, layoutWidth, this@AdManagerAdViewCompat, bannerAds)
                    this@AdManagerAdViewCompat.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
            true
        } catch (e: Exception) {
            // A failure while building is logged and returns false without changing the stored
            // state.
            JPLog.logCrash(Firebase.crashlytics, TAG, e)
            false
        }
    }

    /**
     * Width in dp minus a padding_large margin on each side. Example: density 2.0, padding 32px
     * gives 16dp, and a 1080px screen is 540dp, so the result is 540 - 32 = 508dp.
     */
    private fun getLayoutWidth(): Float {
        val displayScaleFactor = resources.displayMetrics.density
        val marginPx = resources.getDimension(DimenRes.padding_large)
        val marginDp = marginPx / displayScaleFactor
        val screenDpWidth = resources.displayMetrics.widthPixels / displayScaleFactor
        return  (screenDpWidth - 2 * marginDp)
    }

    /**
     * Expects the ContentView exactly four levels up; a shorter chain or another type gives null.
     */
    private fun getRecyclerViewViewStorageViewFrame(): ContentView? {
        try {
            return parent?.parent?.parent?.parent  as? ContentView
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace(), "")
        }
        return null
    }

    /**
     * The state is stored even when no ContentView is found, so refresh and isFailedOrDisabled
     * still see it.
     */
    private fun applyViewState(content: BannerContent, viewState: LoadState) {
        viewStateFlow.value = viewState
        getRecyclerViewViewStorageViewFrame()?.updateState(content, viewState)
    }

    /**
     * Maps SDK callbacks to states: closed gives HIDE so the next refresh reloads, failed gives
     * ERROR, and loaded, impression and opened give SHOW. Clicks are only logged. Every callback
     * logs the captured configuration.
     */
    private class AdEventListener(
        private val ad: BannerAd,
        private val chosenAdUnitId: String,
        private val googleSizes: Set<AdSize>,
        private val layoutWidth: Float,
        private val compat: AdManagerAdViewCompat,
        private val bannerAds: BannerAds,
    ) : AdListener() {
        override fun onAdClicked() {
            JPLog.logDebug(
                TAG,
                "bannerAd onAdClicked.\n" +
                        "adUnitId: ${ad.adUnitId}\n" +
                        "noConsentAdUnitId: ${ad.noConsentAdUnitId}\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "bannerAdSizes: ${ad.bannerAdSizes}\n" +
                        "googleAdSizes: $googleSizes\n" +
                        "layoutWidth: $layoutWidth"
            )
            super.onAdClicked()
        }

        override fun onAdClosed() {
            compat.applyViewState(bannerAds, LoadState.HIDE)
            JPLog.logDebug(
                TAG,
                "bannerAd onAdClosed.\n" +
                        "adUnitId: ${ad.adUnitId}\n" +
                        "noConsentAdUnitId: ${ad.noConsentAdUnitId}\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "bannerAdSizes: ${ad.bannerAdSizes}\n" +
                        "googleAdSizes: $googleSizes\n" +
                        "layoutWidth: $layoutWidth"
            )
            super.onAdClosed()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            compat.applyViewState(bannerAds, LoadState.ERROR)
            JPLog.logDebug(
                TAG,
                "bannerAd onAdFailedToLoad.\n" +
                        "adUnitId: ${ad.adUnitId}\n" +
                        "noConsentAdUnitId: ${ad.noConsentAdUnitId}\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "bannerAdSizes: ${ad.bannerAdSizes}\n" +
                        "googleAdSizes: $googleSizes\n" +
                        "layoutWidth: $layoutWidth\n" +
                        "LoadAdError: $adError"
            )
            super.onAdFailedToLoad(adError)
        }

        override fun onAdImpression() {
            compat.applyViewState(bannerAds, LoadState.SHOW)
            JPLog.logDebug(
                TAG,
                "bannerAd onAdImpression.\n" +
                        "adUnitId: ${ad.adUnitId}\n" +
                        "noConsentAdUnitId: ${ad.noConsentAdUnitId}\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "bannerAdSizes: ${ad.bannerAdSizes}\n" +
                        "googleAdSizes: $googleSizes\n" +
                        "layoutWidth: $layoutWidth"
            )
            super.onAdImpression()
        }

        override fun onAdLoaded() {
            compat.applyViewState(bannerAds, LoadState.SHOW)
            JPLog.logDebug(
                TAG,
                "bannerAd onAdLoaded.\n" +
                        "adUnitId: ${ad.adUnitId}\n" +
                        "noConsentAdUnitId: ${ad.noConsentAdUnitId}\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "bannerAdSizes: ${ad.bannerAdSizes}\n" +
                        "googleAdSizes: $googleSizes\n" +
                        "layoutWidth: $layoutWidth"
            )
            super.onAdLoaded()
        }

        override fun onAdOpened() {
            compat.applyViewState(bannerAds, LoadState.SHOW)
            JPLog.logDebug(
                TAG,
                "bannerAd onAdOpen.\n" +
                        "adUnitId: ${ad.adUnitId}\n" +
                        "noConsentAdUnitId: ${ad.noConsentAdUnitId}\n" +
                        "chosenAdUnitId: $chosenAdUnitId\n" +
                        "bannerAdSizes: ${ad.bannerAdSizes}\n" +
                        "googleAdSizes: $googleSizes\n" +
                        "layoutWidth: $layoutWidth"
            )
            super.onAdOpened()
        }
    }

    /**
     * Returns the first AdManagerAdView among the children, or null once clear or destroy has
     * removed it.
     */
    private fun getAdManagerAdView(): AdManagerAdView? {
        children.forEach {
            if (it is AdManagerAdView) {
                return it
            }
        }
        return null
    }

    companion object {
        private const val TAG = "AdManagerAdViewCompat"
    }
}
