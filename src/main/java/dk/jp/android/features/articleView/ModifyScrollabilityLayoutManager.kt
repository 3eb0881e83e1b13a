/*
 * Wraps LinearLayoutManager so scrolling in both directions can be switched off at runtime, and so
 * a child is not scrolled into view when that child's focused child is a TextView. Both
 * requestChildRectangleOnScreen overloads share the same focus check, and both the field and the
 * setter change the one flag.
 */
package dk.jp.android.features.articleView

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ModifyScrollabilityLayoutManager(context: Context) : LinearLayoutManager(context) {

    @JvmField
    var isScrollingEnabled = true

    /**
     * When isScrollingEnabled is false this returns false even if the orientation would allow
     * scrolling, and the horizontal check below works the same way.
     */
    override fun canScrollVertically() = isScrollingEnabled && super.canScrollVertically()
    override fun canScrollHorizontally() = isScrollingEnabled && super.canScrollHorizontally()

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
        // Because of the short-circuit, a refused request never reaches super and reports false,
        // meaning no scroll was done.
        return isFocusedChildNotText(child) && super.requestChildRectangleOnScreen(parent, child, rect, immediate)
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        return isFocusedChildNotText(child) && super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
    }


    // Ignore rectangle requests from children whose focused child is a TextView.
    fun isFocusedChildNotText(child: View): Boolean {
        // A child that is not a ViewGroup, or one with no focused child, gives null, which is not
        // a TextView, so such requests pass.
        return (child as? ViewGroup)?.focusedChild !is TextView
    }

    fun setScrollingEnabled(enabled: Boolean) {
        this.isScrollingEnabled = enabled
    }
}
