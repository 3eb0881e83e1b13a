/*
 * Binds the simple byline, a FrameLayout holding one TextView for the authors. inflate creates it
 * detached and adds it to parent when attachToParent is true. bind then casts the root and finds
 * tv_byline_simple.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/byline_simple_content.xml: the authors on one line. */
class SimpleBylineBinding private constructor(
    override val root: FrameLayout,
    val tvBylineSimple: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SimpleBylineBinding {
            val root = inflater.inflate(R.layout.byline_simple_content, parent, false)
            if (attachToParent) parent?.addView(root)
            // The binding is returned whether or not the root was attached, so callers passing
            // attachToParent false must add binding.root themselves.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): SimpleBylineBinding = SimpleBylineBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.tv_byline_simple),
        )
    }
}
