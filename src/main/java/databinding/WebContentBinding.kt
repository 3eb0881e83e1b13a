/*
 * Wraps the web_content layout, whose root is itself a JPWebView; inflate builds the view,
 * optionally attaches it, then calls bind, which casts the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.jp.android.R
import dk.jp.android.features.webContent.JPWebView

/** The view of res/layout/web_content.xml: a web embed alone. */
class WebContentBinding private constructor(
    val root: JPWebView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): WebContentBinding {
            // Inflating with false returns the layout's own root, not the parent, so bind can cast
            // it.
            val root = inflater.inflate(R.layout.web_content, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): WebContentBinding = WebContentBinding(rootView as JPWebView)
    }
}
