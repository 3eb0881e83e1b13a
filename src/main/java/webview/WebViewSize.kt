package webview

import android.view.ViewGroup

/**
 * A web view's height for one orientation, in px: the height its content asked for and the height
 * it was last laid out with. Either may be WRAP_CONTENT when not known.
 */
data class WebViewSize(val declaredHeight: Int, val measuredHeight: Int) {
    /** The last laid-out height, or 0 when none is known. */
    val minHeight: Int get() = measuredHeight.coerceAtLeast(0)

    /** The asked-for height, or WRAP_CONTENT when none is known. */
    val layoutHeight: Int get() = if (declaredHeight > 0) declaredHeight else ViewGroup.LayoutParams.WRAP_CONTENT
}
