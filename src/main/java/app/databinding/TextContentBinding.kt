/*
 * Wraps a body-text paragraph layout, keeping its root LinearLayout and the text view found by id
 * so callers set the paragraph directly.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_text.xml: a paragraph of body text. */
class TextContentBinding private constructor(
    override val root: LinearLayout,
    val tvText: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): TextContentBinding {
            val root = inflater.inflate(R.layout.article_content_text, parent, false)
            if (attachToParent) parent?.addView(root)
            // Both factories end here, so a new view and a reused view go through the same cast
            // and lookup; a root of another type throws ClassCastException.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): TextContentBinding = TextContentBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_text),
        )
    }
}
