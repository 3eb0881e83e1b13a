/*
 * Holds the quote layout's root LinearLayout and its two text views, found once by id; inflate
 * makes a new view, and bind wraps one that is already inflated.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_quote.xml: a quote and its source. */
class ItemTextBinding private constructor(
    override val root: LinearLayout,
    val tvText: TextView,
    val tvSource: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemTextBinding {
            // Inflating against the parent without attaching gives the root the parent's layout
            // params; attaching happens below only when asked, and a null parent leaves the view
            // detached.
            val root = inflater.inflate(R.layout.article_content_quote, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ItemTextBinding = ItemTextBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_text),
            rootView.findViewById(R.id.tv_source),
        )
    }
}
