package recyclerviewviewstorage

/**
 * A view that a list keeps per position across holder recycling, such as a banner ad. It shows one
 * BannerContent and follows the list's lifecycle.
 */
interface AdContainer {
    /** Shows this content; false when the container does not take it or cannot load it. */
    fun bindContent(content: BannerContent): Boolean

    /** Loads again when nothing is shown, then resumes. */
    fun refresh()

    fun resume()

    fun pause()

    /** Frees the view; it is not shown again. */
    fun destroy()

    /** Stops loading for this content; the frame shows nothing. */
    fun disable()

    /** True when loading failed or was disabled, so nothing will show. */
    fun isFailedOrDisabled(): Boolean

    /** Like pause, but a failure is logged instead of thrown. */
    fun pauseSafely()

    /** Pauses the view that shows the content, such as the ad view. */
    fun pauseAdView()

    /** Drops what the container shows; a later bindContent or refresh fills it again. */
    fun clear()
}
