package recyclerviewviewstorage

import android.view.ViewGroup
import webview.WebViewSize

/**
 * A view that a list keeps per position across holder recycling, such as a banner ad or a web
 * embed. It shows one BannerContent and follows the list's lifecycle.
 */
interface AdContainer {
    /** Shows this content; false when the container does not take it or cannot load it. */
    fun bindContent(content: BannerContent): Boolean

    /** The content last bound, or null. */
    val cachedContent: BannerContent?

    /** Loads again when nothing is shown, then resumes. */
    fun refresh() {}

    fun resume() = onAdResumed()

    fun pause() = onAdPaused()

    /** Frees the view; it is not shown again. */
    fun destroy()

    /** Stops loading for this content; the frame shows nothing. */
    fun disable() {}

    /** True when loading failed or was disabled, so nothing will show. */
    fun isFailedOrDisabled(): Boolean = false

    /** Like pause, but a failure is logged instead of thrown. */
    fun pauseSafely() = pause()

    /** Pauses the view that shows the content, such as the ad view. */
    fun pauseAdView() = pause()

    /** Drops what the container shows; a later bindContent or refresh fills it again. */
    fun clear() {}

    /** The shown content is to be laid out again. */
    fun onAdReset() {}

    /** The view is paused, as by pause. */
    fun onAdPaused() {}

    /** The view is resumed, as by resume. */
    fun onAdResumed() {}

    /** Takes the view out of its parent. */
    fun detach() {}

    fun canExpand(): Boolean = false

    /** Loads the bound content; the view must be attached. */
    fun loadAdContent() {}

    /** The view was laid out; its size is kept for the current orientation. */
    fun onMeasured() {}

    /** Stops and frees the view and takes it out of its parent. */
    fun handleOnDestroy() {}

    /** The size for the orientation (a Configuration.ORIENTATION_ value); unknown sizes wrap. */
    fun getSizeForOrientation(orientation: Int): WebViewSize =
        WebViewSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
