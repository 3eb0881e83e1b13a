/*
 * Binds the debug overlay that shows a holder's class name. inflate always inflates unattached and
 * adds the root to the parent only when asked. bind then casts the root and finds the text view.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_debug_overlay.xml: the holder-name overlay shown in debug mode. */
class DebugOverlayBinding private constructor(
    override val root: FrameLayout,
    val tvClassName: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DebugOverlayBinding {
            // With attachToRoot false the returned view is the layout's own root, so bind can cast
            // it.
            val root = inflater.inflate(R.layout.article_content_debug_overlay, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): DebugOverlayBinding = DebugOverlayBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.tv_class_name),
        )
    }
}
