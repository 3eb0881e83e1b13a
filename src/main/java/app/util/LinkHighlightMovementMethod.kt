/*
 * Tracks touches on link spans in one or more TextViews and tints the pressed link with the view's
 * highlight color. On release over the same link, it passes the link's URL to a listener before
 * falling back to the span's own click. onTouchEvent drives the flow: findClickableSpan maps the
 * touch to a span, highlightSpan and removeHighlight add and drop a background span kept in the
 * view's tag, and dispatchLinkClick resolves the URL through LinkInfo. The pressed span, the
 * highlight flag and the last-touched view hash live on the instance, so views that share one
 * instance also share that state. Each step catches its own exceptions and logs them to
 * Crashlytics.
 */
package app.util

import android.graphics.RectF
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import dk.jp.android.R
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog.Companion.logCrash
import kotlin.math.roundToInt

/**
 * Instances come only from the companion factories, which set the listener before returning.
 */
class LinkHighlightMovementMethod private constructor() : LinkMovementMethod() {

    /**
     * Guards highlightSpan and removeHighlight, so a link is tinted at most once and untinted only
     * after a tint was added.
     */
    private var highlighted = false
    /**
     * Span under the finger at ACTION_DOWN; a click fires only if the finger lifts over this same
     * span.
     */
    private var pressedSpan: ClickableSpan? = null
    /**
     * Hash of the last touched view, used to clear that view's autoLinkMask whenever touches move
     * to a different view.
     */
    private var lastTextViewHash = 0

    /**
     * Returns true when it has handled the URL itself; false lets the span's own onClick run.
     */
    private lateinit var onLinkClickListener: (url: String?) -> Boolean

    companion object MovementMethodInstaller {
        /**
         * A method for views that install it themselves (TextView.movementMethod); attach also
         * installs it.
         */
        fun setOnLinkClickListener(clickListener: (url: String?) -> Boolean): LinkHighlightMovementMethod {
            val movementMethod = LinkHighlightMovementMethod()
            movementMethod.onLinkClickListener = clickListener
            return movementMethod
        }

        /**
         * Assigns the same instance to every given view, so all of them share its touch state.
         */
        fun attach(
            textViews: Array<TextView>,
            clickListener:(url: String?) -> Boolean): LinkHighlightMovementMethod {
            val movementMethod = LinkHighlightMovementMethod()
            movementMethod.onLinkClickListener = clickListener
            textViews.forEach {
                it.movementMethod = movementMethod
            }

            return movementMethod
        }
    }

    private fun clearPressedSpan(widget: TextView) {
        pressedSpan = null
        removeHighlight(widget)
    }

    private fun dispatchLinkClick(textView: TextView, span: ClickableSpan) {
        val linkInfo = LinkInfo.extractLink(textView, span)

        val isClickHandledExternallyToContainer = try {
            // A listener that throws counts as not handled, so the span's own click still runs.
            onLinkClickListener.invoke(linkInfo?.url)
        } catch (e: Exception) {
            Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace())
            false
        }

        if (isClickHandledExternallyToContainer == false && linkInfo != null) {
            try {
                linkInfo.span?.onClick(textView)
            } catch (e: Exception) {
                Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace())
            }
        }
    }

    private fun findClickableSpan(widget: TextView, buffer: Spannable, touchEvent: MotionEvent): ClickableSpan? {
        var span: ClickableSpan? = null
        try {

            val lineBounds = RectF()
            var clickableSpan: ClickableSpan? = null
            val x = touchEvent.x.roundToInt()
            val y = touchEvent.y.roundToInt()

            // get visible area
            val contentX = x - widget.totalPaddingLeft
            val contentY = y - widget.totalPaddingTop

            // get x,y relative to textview, not visible area (in case of scrolling)
            val relativeX = contentX + widget.scrollX
            val relativeY = contentY + widget.scrollY

            // get the line number
            val layout = widget.layout
            // The layout is null before the view is laid out; the resulting exception is caught,
            // and the method returns null.
            val line = layout.getLineForVertical(relativeY)

            val characterOffset = layout.getOffsetForHorizontal(line, relativeX.toFloat())

            lineBounds.left = layout.getLineLeft(line)
            lineBounds.top = layout.getLineTop(line).toFloat()
            lineBounds.right = lineBounds.left + layout.getLineWidth(line)
            lineBounds.bottom = layout.getLineBottom(line).toFloat()
            // getOffsetForHorizontal snaps to the nearest character even past the end of a line.
            // This bounds check stops a tap in the empty space to the right of a short line from
            // hitting a link that ends the line.
            if (lineBounds.contains(relativeX.toFloat(), relativeY.toFloat())) {
                val allSpans = buffer.getSpans(characterOffset, characterOffset, ClickableSpan::class.java)
                // A zero-length range returns every clickable span touching the offset; when
                // several match, the first one returned wins.
                clickableSpan = allSpans.firstOrNull()
            }

            span = clickableSpan

        } catch (e : Exception) {
            Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace(), "")
        }

        return span
    }

    private fun highlightSpan(widget: TextView, span: ClickableSpan, buffer: Spannable) {
        if (highlighted) {
            return
        }

        try {
            // Set before the span work, so a failure part-way still blocks repeated attempts until
            // removeHighlight resets the flag.
            highlighted = true
            val spanStart = buffer.getSpanStart(span)
            val spanEnd = buffer.getSpanEnd(span)
            val highlightColor = widget.highlightColor
            val highlightSpan = BackgroundColorSpan(highlightColor)

            buffer.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            // Kept in the view tag because removeHighlight runs later with only the view and needs
            // this exact span object to remove it.
            widget.setTag(R.id.highlight_background_span, highlightSpan)

            // Selecting the link range also marks it, alongside the background span.
            Selection.setSelection(buffer, spanStart, spanEnd)
        } catch (e :Exception) {
            Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace())
        }

    }

    private fun removeHighlight(widget: TextView) {
        if (!highlighted) {
            return
        }

        try {
            // The flag is reset first, so a failed removal still allows the next highlight.
            highlighted = false
            // The cast throws if the view's text is not spannable; that exception is logged.
            val buffer = widget.text as Spannable
            val highlightSpan = widget.getTag(R.id.highlight_background_span)

            buffer.removeSpan(highlightSpan as BackgroundColorSpan)
            Selection.removeSelection(buffer)
        } catch (e : Exception) {
            Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace())
        }
    }

    override fun onTouchEvent(textView: TextView, text: Spannable, event: MotionEvent): Boolean {
        var consumed = false
        try {
            when {
                lastTextViewHash != textView.hashCode() -> {
                    // On the first touch of a view, or a touch on a different view than last time,
                    // autoLinkMask is set to 0. The TextView then stops generating its own link
                    // spans when its text is set again.
                    lastTextViewHash = textView.hashCode()

                    @Suppress("DEPRECATION")
                    textView.autoLinkMask = 0
                }
            }

            val span = findClickableSpan(textView, text, event)
            when {
                // pressedSpan changes only on ACTION_DOWN and is null when the press starts
                // outside a link.
                event.action == MotionEvent.ACTION_DOWN -> pressedSpan = span
            }

            // The event is claimed only while a gesture that began on a link is in progress, so
            // other touches go to the view's normal handling. This runs before ACTION_UP clears
            // pressedSpan, so the release itself is still reported as consumed.
            consumed = pressedSpan != null

            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    when {
                        // Example: pressing link A and lifting on A dispatches the click; lifting
                        // on plain text or on link B only clears the press.
                        consumed && span != null && span == pressedSpan -> dispatchLinkClick(textView, span)
                    }
                    clearPressedSpan(textView)
                }

                MotionEvent.ACTION_CANCEL -> {
                    clearPressedSpan(textView)
                    consumed = false
                }

                MotionEvent.ACTION_DOWN -> when {
                    span != null -> highlightSpan(textView, span, text)
                }

                MotionEvent.ACTION_MOVE -> when {
                    // Dragging off every link drops the tint. Because the highlighted flag blocks
                    // repeats, sliding straight from one link onto another keeps the first link
                    // tinted.
                    span != null -> highlightSpan(textView, span, text)
                    else -> removeHighlight(textView)
                }

                else -> consumed = false
            }
        } catch (e: Exception) {
            Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace())
        }

        return consumed
    }

    /**
     * Combination class for span objects and the link they describe.
     */
    class LinkInfo private constructor(val span: ClickableSpan?, val url: String) {

        companion object LinkInfoFactory {

            /**
             * Extracts LinkInfo from the given text view to match the given clicked span.
             */
            fun extractLink(textView: TextView, span: ClickableSpan?): LinkInfo? {

                var linkInfo: LinkInfo? = null
                try {
                    val spanned = (textView.text as Spanned)
                    val spanUrl =  when (span) {
                        is URLSpan -> {
                            span.url
                        }
                        else -> {
                            // A ClickableSpan that is not a URLSpan uses the text it covers as its
                            // URL; for example, a span over the words read more yields "read
                            // more".
                            spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString()
                        }
                    }

                    linkInfo = LinkInfo(span, spanUrl)
                } catch (e: Exception) {
                    // On failure null is returned, and dispatchLinkClick then passes a null URL to
                    // the listener.
                    Firebase.crashlytics.logCrash("JPLinkMovementMethod", e.fillInStackTrace(), "")
                }

                return linkInfo
            }
        }
    }
}
